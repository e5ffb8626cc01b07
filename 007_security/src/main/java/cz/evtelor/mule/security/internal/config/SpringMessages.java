package cz.evtelor.mule.security.internal.config;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * The localized SMS texts: the resource bundle "basename[_language].properties" (e.g.
 * "classpath:otp_messages"), falling back to the default locale.
 */
public class SpringMessages {

  private final MessageSourceAccessor messagesAccessor;

  public SpringMessages(String basename, Locale defaultLocale) {
    ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
    source.setBasename(basename);
    source.setDefaultEncoding(StandardCharsets.UTF_8.name());
    source.setFallbackToSystemLocale(false);
    source.setDefaultLocale(defaultLocale);
    this.messagesAccessor = new MessageSourceAccessor(source, defaultLocale);
  }

  public MessageSourceAccessor getMessagesAccessor() {
    return messagesAccessor;
  }
}
