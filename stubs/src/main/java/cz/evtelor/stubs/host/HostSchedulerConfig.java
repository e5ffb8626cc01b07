/*
 * Stand-in for the Mule runtime's SchedulerConfig object in the registry: the plain
 * SchedulerConfig.config() that extensions refine.
 */
package cz.evtelor.stubs.host;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.springframework.beans.factory.FactoryBean;

/** Gives each injection point a fresh default SchedulerConfig. */
public class HostSchedulerConfig implements FactoryBean<SchedulerConfig> {

  @Override
  public SchedulerConfig getObject() {
    return SchedulerConfig.config();
  }

  @Override
  public Class<?> getObjectType() {
    return SchedulerConfig.class;
  }

  @Override
  public boolean isSingleton() {
    return false;
  }
}
