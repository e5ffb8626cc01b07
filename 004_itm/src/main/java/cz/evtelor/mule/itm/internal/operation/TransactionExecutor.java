/*
 * Runs a Mule chain inside a Spring TransactionTemplate configured per call. The template's
 * callback starts the chain with a success handler and an error handler, then blocks on a latch
 * until one of them has run. This keeps the Spring transaction open while the chain runs, so the
 * commit or rollback happens only after the chain finishes. On error, both the Spring status and
 * any current Mule transaction are marked rollback-only before the Mule error callback is invoked.
 */
package cz.evtelor.mule.itm.internal.operation;

import java.util.concurrent.CountDownLatch;

import org.mule.runtime.api.tx.TransactionException;
import org.mule.runtime.core.api.transaction.Transaction;
import org.mule.runtime.core.api.transaction.TransactionCoordination;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.route.Chain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionExecutor {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransactionExecutor.class);

  /**
   * Shared by all calls; only the template built from it is per call.
   */
  private final PlatformTransactionManager transactionManager;

  public TransactionExecutor(final PlatformTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
  }

  public void doInTransaction(final int timeout,
                              final boolean readOnly,
                              final String isolation,
                              final String propagation,
                              final Chain operations,
                              final CompletionCallback<Object, Object> callback) {

    // A fresh template per call keeps one call's timeout, isolation and read-only settings from
    // leaking into another.
    final TransactionTemplate template = new TransactionTemplate(transactionManager);
    // The scope's default of -1 matches Spring's TIMEOUT_DEFAULT, meaning the transaction
    // manager's own timeout applies.
    template.setTimeout(timeout);
    template.setIsolationLevelName("ISOLATION_"+isolation);
    template.setPropagationBehaviorName("PROPAGATION_"+propagation);
    template.setReadOnly(readOnly);

    // The template commits when this callback returns, unless the status has been marked
    // rollback-only. The callback returns only once the chain has completed, which may be on
    // another thread.
    template.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(final TransactionStatus txStatus) {
          // Count of one: whichever handler fires releases it, and each counts down in a finally
          // block so the wait ends even if the Mule callback throws.
          final CountDownLatch completed = new CountDownLatch(1);
          operations.process(result -> {
            LOGGER.debug("SpringTransactionScope completed successfully.");
            try {
              callback.success(result);
            } finally {
              completed.countDown();
            }
          }, (error, previous) -> {
            LOGGER.error("SpringTransactionScope failed: {}", error.getMessage());
            // Marking the status rollback-only makes the template roll back instead of commit when
            // doInTransactionWithoutResult returns.
            txStatus.setRollbackOnly();
            final Transaction currentTx = TransactionCoordination.getInstance().getTransaction();
            LOGGER.debug("Mule transaction: {}", currentTx);

            // mark the current Mule transaction, if any, for rollback as well
            if (currentTx != null) {
              try {
                // Skips the call when the Mule transaction is already marked, so it is set at most
                // once.
                if (!currentTx.isRollbackOnly()) {
                  currentTx.setRollbackOnly();
                }
              } catch (TransactionException e) {
                LOGGER.warn("Failed to mark Mule transaction {} as for rollback only", currentTx);
              }
            }
            try {
              callback.error(error);
            } finally {
              completed.countDown();
            }
          });
          try {
            // Holds the template's thread until the chain reports completion; there is no time
            // limit on the wait.
            completed.await();
          } catch (InterruptedException e) {
            // Restores the interrupt flag and forces rollback, since the chain's outcome is
            // unknown when the wait is cut short.
            Thread.currentThread().interrupt();
            txStatus.setRollbackOnly();
          }
      }
    });
  }

  public PlatformTransactionManager getTransactionManager() {
    return transactionManager;
  }
}
