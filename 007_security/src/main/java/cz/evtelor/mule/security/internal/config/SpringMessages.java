package cz.evtelor.mule.security.internal.config;

import cz.evtelor.mule.security.api.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * The localized SMS texts: the resource bundle "basename[_language].properties" (e.g.
 * "classpath:otp_messages"), falling back to the default locale; read from where
 * SecurityUtils.getResource finds it (a "classpath:" name from the class path, any other from the
 * file system), as OtpConfig's start-up check does.
 */
public class SpringMessages {

  private final MessageSourceAccessor messagesAccessor;

  public SpringMessages(String basename, Locale defaultLocale) {
    ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
    source.setBasename(basename);
    source.setResourceLoader(new DefaultResourceLoader() {
      @Override
      public Resource getResource(String location) {
        return SecurityUtils.getResource(location);
      }
    });
    source.setDefaultEncoding(StandardCharsets.UTF_8.name());
    source.setFallbackToSystemLocale(false);
    source.setDefaultLocale(defaultLocale);
    this.messagesAccessor = new MessageSourceAccessor(source, defaultLocale);
  }

  public MessageSourceAccessor getMessagesAccessor() {
    return messagesAccessor;
  }
}
