package cz.evtelor.mule.security.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Properties that give their names back in the order they were put, e.g. the URL pattern to role
 * mappings of the authorization config ("/admin/**" = "admin,operator").
 */
public class OrderedProperties extends java.util.Properties {

  private static final long serialVersionUID = 1L;

  private final Set<Object> names = new LinkedHashSet<>();

  @Override
  public synchronized Object put(Object key, Object value) {
    names.add(key);
    return super.put(key, value);
  }

  @Override
  public synchronized Enumeration<?> propertyNames() {
    return Collections.enumeration(new ArrayList<>(names));
  }
}
