/*
 * Stand-in for the Mule runtime's SchedulerService: every scheduler is a plain thread pool; a
 * scheduler with a maximum of concurrent tasks rejects a task past it, as the runtime's does.
 */
package cz.evtelor.stubs.host;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerPoolsConfigFactory;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.scheduler.SchedulerView;

/** Makes thread-pool schedulers; the named kinds differ only in name. */
public class HostSchedulerService implements SchedulerService {

  @Override
  public String getName() {
    return "host-scheduler-service";
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    Integer max = config.getMaxConcurrentTasks();
    Long shutdownMillis = config.getShutdownTimeoutMillis().get();
    return new HostScheduler(config.hasName() ? config.getSchedulerName() : "custom", max == null ? Integer.MAX_VALUE : max,
        shutdownMillis == null ? 0 : shutdownMillis);
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
    // The queue size is ignored. The scheduler still rejects any task past its maximum rather than
    // queueing that many, as the runtime would.
    return customScheduler(config);
  }

  @Override
  public Scheduler ioScheduler() {
    // Each call makes a new unbounded pool, whereas the runtime's io, cpu-light and cpu-intensive
    // schedulers share pools sized for their kind.
    return customScheduler(SchedulerConfig.config().withName("io"));
  }

  @Override
  public Scheduler cpuLightScheduler() {
    return customScheduler(SchedulerConfig.config().withName("cpu-light"));
  }

  @Override
  public Scheduler cpuIntensiveScheduler() {
    return customScheduler(SchedulerConfig.config().withName("cpu-intensive"));
  }

  @Override
  public Scheduler cpuLightScheduler(SchedulerConfig config) {
    return customScheduler(config);
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    return customScheduler(config);
  }

  @Override
  public Scheduler cpuIntensiveScheduler(SchedulerConfig config) {
    return customScheduler(config);
  }

  @Override
  public Scheduler cpuLightScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory factory) {
    // The pools config factory is ignored here.
    return customScheduler(config);
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory factory) {
    return customScheduler(config);
  }

  @Override
  public Scheduler cpuIntensiveScheduler(SchedulerConfig config, SchedulerPoolsConfigFactory factory) {
    return customScheduler(config);
  }

  @Override
  public List<SchedulerView> getSchedulers() {
    // Throws, where the runtime lists its live schedulers.
    throw new UnsupportedOperationException();
  }

  /**
   * At most {@code max} tasks run at once (a further one is rejected with
   * RejectedExecutionException); delayed tasks go to a timer that hands them to the pool.
   */
  static final class HostScheduler extends ThreadPoolExecutor implements Scheduler {

    private final String name;
    private final long shutdownMillis;
    private final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1, r -> daemon(r, "timer"));

    HostScheduler(String name, int max, long shutdownMillis) {
      super(0, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
      this.name = name;
      this.shutdownMillis = shutdownMillis;
      setThreadFactory(r -> daemon(r, name));
    }

    private static Thread daemon(Runnable r, String name) {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      return timer.schedule(() -> execute(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
      return timer.schedule(() -> submit(callable).get(), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
      return timer.scheduleAtFixedRate(() -> execute(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
      return timer.scheduleWithFixedDelay(() -> execute(command), initialDelay, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithCronExpression(Runnable command, String cronExpression) {
      // Cron scheduling throws here, though the runtime's schedulers support it.
      throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleWithCronExpression(Runnable command, String cronExpression, TimeZone timeZone) {
      throw new UnsupportedOperationException();
    }

    /** Waits up to the shutdown timeout for running tasks, then interrupts them. */
    @Override
    public void stop() {
      timer.shutdownNow();
      shutdown();
      try {
        if (!awaitTermination(shutdownMillis, TimeUnit.MILLISECONDS)) {
          shutdownNow();
        }
      } catch (InterruptedException e) {
        shutdownNow();
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public String getName() {
      return name;
    }
  }
}
