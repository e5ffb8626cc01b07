/*
 * Stand-in for the Mule runtime's part in hosting an extension (registry, injection, parameter
 * setting and lifecycle). The runtime itself cannot run here; this does its work plainly.
 */
package cz.evtelor.stubs.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.springframework.beans.BeansException;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.convert.TypeDescriptor;

/**
 * The host: a Spring registry holding the bootstrap objects of every module on the classpath, the
 * given Spring XML and the host services; creates configs, providers, operations and sources with
 * their parameters set and their lifecycle run.
 */
public class MuleHost implements AutoCloseable {

  /** The registry bootstrap file each module may ship. */
  public static final String BOOTSTRAP = "META-INF/org/mule/runtime/core/config/registry-bootstrap.properties";

  /** System property naming the modules (artifactIds, comma-separated) an application uses; unset: every one on the classpath. */
  public static final String MODULES = "mule.host.modules";

  /** Host services, each made a bean (constructors autowired; they may take this MuleHost). Add one a line. */
  static final List<Class<?>> SERVICES = List.of(
      HostRegistry.class,
      HostSchedulerService.class, HostSchedulerConfig.class,
      HostLockFactory.class,
      HostExpressionManager.class,
      HostMuleContext.class,
      HostHttpService.class, HostTransformationService.class,
      HostSecurityManager.class
  );

  private final String appName;
  private final GenericApplicationContext context = new GenericApplicationContext();
  private final List<Object> created = new ArrayList<>();

  public MuleHost(String appName, String... springXmlResources) {
    this.appName = appName;
    AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
    context.getBeanFactory().addBeanPostProcessor(new Lifecycle());
    context.getBeanFactory().registerSingleton("_muleHost", this);
    try {
      Enumeration<URL> files = getClass().getClassLoader().getResources(BOOTSTRAP);
      String modules = System.getProperty(MODULES);
      while (files.hasMoreElements()) {
        URL file = files.nextElement();
        if (file.getPath().contains("/mule-core-") || modules != null
            && Arrays.stream(modules.split(",")).noneMatch(m -> file.getPath().contains("/" + m.trim() + "-"))) {
          continue; // the runtime's own objects (transformers and the like), or a module the application does not use
        }
        Properties names = new Properties();
        try (var in = file.openStream()) {
          names.load(in);
        }
        for (String name : names.stringPropertyNames()) {
          context.registerBean(name, Class.forName(names.getProperty(name).trim()));
        }
      }
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("Cannot read " + BOOTSTRAP, e);
    }
    if (springXmlResources.length > 0) {
      new XmlBeanDefinitionReader(context).loadBeanDefinitions(springXmlResources);
    }
    SERVICES.forEach(service -> context.registerBean(service));
  }

  public String getAppName() {
    return appName;
  }

  public GenericApplicationContext getContext() {
    return context;
  }

  /** Adds a ready object to the registry (before {@link #start()}). */
  public void register(String name, Object object) {
    context.getBeanFactory().registerSingleton(name, object);
  }

  public void start() {
    context.refresh();
  }

  /**
   * A new configuration, connection provider, operation or source: parameters set by name (or
   * alias), plain optional defaults applied, injected, then initialised and started.
   */
  public <T> T create(Class<T> type, Map<String, ?> parameters) {
    try {
      T object = type.getDeclaredConstructor().newInstance();
      setParameters(object, parameters);
      context.getAutowireCapableBeanFactory().autowireBean(object);
      if (object instanceof Initialisable) {
        ((Initialisable) object).initialise();
      }
      if (object instanceof Startable) {
        ((Startable) object).start();
      }
      created.add(object);
      return object;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }

  private void setParameters(Object object, Map<String, ?> parameters) throws ReflectiveOperationException {
    TypeConverter converter = context.getBeanFactory().getTypeConverter();
    for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        field.setAccessible(true);
        Alias alias = field.getAnnotation(Alias.class);
        String name = alias != null ? alias.value() : field.getName();
        Object value = parameters.get(name);
        if (field.isAnnotationPresent(ParameterGroup.class)) {
          Object group = field.getType().getDeclaredConstructor().newInstance();
          setParameters(group, parameters);
          field.set(object, group);
        } else if (field.isAnnotationPresent(Parameter.class) || field.isAnnotationPresent(RefName.class)) { // @RefName: "configName"
          Optional optional = field.getAnnotation(Optional.class);
          if (value == null && optional != null && !Optional.NULL.equals(optional.defaultValue())
              && !optional.defaultValue().startsWith("#[")) {
            value = optional.defaultValue();
          }
          if (value == null && field.isAnnotationPresent(NullSafe.class)) { // an empty value, as the runtime gives
            Class<?> type = field.getAnnotation(NullSafe.class).defaultImplementingType();
            type = type == Object.class ? field.getType() : type;
            value = List.class.isAssignableFrom(type) ? new ArrayList<>()
                : Map.class.isAssignableFrom(type) ? new HashMap<>() : type.getDeclaredConstructor().newInstance();
            if (!(value instanceof List || value instanceof Map)) {
              setParameters(value, Map.of());
            }
          }
          if (value != null) {
            field.set(object, converter.convertIfNecessary(value, field.getType(), new TypeDescriptor(field)));
          }
        } else if (field.isAnnotationPresent(Config.class) || field.isAnnotationPresent(Connection.class)) {
          if (value == null) {
            value = parameters.values().stream().filter(field.getType()::isInstance).findFirst().orElse(null);
          }
          if (value != null) {
            field.set(object, value);
          }
        }
      }
    }
  }

  /** Stops and disposes what was created, last first, then closes the registry. */
  @Override
  public void close() {
    for (int i = created.size() - 1; i >= 0; i--) {
      stopAndDispose(created.get(i));
    }
    created.clear();
    if (context.isActive()) {
      context.close();
    }
  }

  private static void stopAndDispose(Object object) {
    try {
      if (object instanceof Stoppable) {
        ((Stoppable) object).stop();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot stop " + object, e);
    } finally {
      if (object instanceof Disposable) {
        ((Disposable) object).dispose();
      }
    }
  }

  /** Runs the Mule lifecycle of registry objects as the registry makes and destroys them. */
  private static final class Lifecycle implements DestructionAwareBeanPostProcessor {
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
      try {
        if (bean instanceof Initialisable) {
          ((Initialisable) bean).initialise();
        }
        if (bean instanceof Startable) {
          ((Startable) bean).start();
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot start " + beanName, e);
      }
      return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
      stopAndDispose(bean);
    }

    @Override
    public boolean requiresDestruction(Object bean) {
      return bean instanceof Stoppable || bean instanceof Disposable;
    }
  }
}
