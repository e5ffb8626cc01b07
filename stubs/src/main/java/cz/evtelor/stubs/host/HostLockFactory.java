/*
 * Stand-in for the Mule runtime's LockFactory service: one lock per key, shared by every caller in
 * this JVM.
 */
package cz.evtelor.stubs.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.lock.LockFactory;

/** Hands out the same reentrant lock for the same key. */
public class HostLockFactory implements LockFactory {

  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  @Override
  public Lock createLock(String key) {
    return locks.computeIfAbsent(key, k -> new ReentrantLock());
  }
}
