/*
 * Exposes a Mule scope operation that runs its nested chain inside a Spring-managed transaction.
 * During initialise, a Spring transaction manager is looked up by type in the Mule registry and
 * wrapped in a TransactionExecutor. Each spring-transaction call then passes its timeout,
 * isolation, propagation, read-only flag, chain and callback straight to that executor. initialise
 * must complete before the operation is invoked, because the executor is created only there.
 */
package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.itm.internal.provider.TransactionIsolationLevelValueProvider;
import cz.evtelor.mule.itm.internal.provider.TransactionPropagationValueProvider;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.route.Chain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This class represents an extension operation.
 */
public class SpringTransactionScope implements Initialisable {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringTransactionScope.class);

  /**
   * Injected by the runtime and read only in initialise to find the transaction manager bean.
   */
  @Inject
  private Registry registry;

  /**
   * Null until initialise succeeds; one instance serves every invocation of the operation.
   */
  private TransactionExecutor txExecutor;

  /**
   * The isolation and propagation strings are Spring constant suffixes. The executor prefixes
   * them, so the default REQUIRED becomes PROPAGATION_REQUIRED and DEFAULT becomes
   * ISOLATION_DEFAULT.
   */
  @Alias("spring-transaction")
  @Throws(GenericErrorTypeProvider.class)
  @MediaType("*/*")
  public void springTransaction(@Optional(defaultValue = "-1") final int timeout,
                                @Optional(defaultValue = "DEFAULT") @OfValues(TransactionIsolationLevelValueProvider.class)
                                final String isolation,
                                @Optional(defaultValue = "REQUIRED") @OfValues(TransactionPropagationValueProvider.class)
                                final String propagation,
                                @Optional(defaultValue = "false")
                                final boolean readOnly,
                                final Chain operations,
                                final CompletionCallback<Object, Object> callback) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("In SpringTransactionScope with transaction manager: {}", txExecutor.getTransactionManager());
    }

    txExecutor.doInTransaction(timeout, readOnly, isolation, propagation, operations, callback);
  }

  @Override
  public void initialise() throws InitialisationException {
    // find the transaction manager
    final java.util.Optional<PlatformTransactionManager> txManagerOpt = registry.lookupByType(PlatformTransactionManager.class);
    // Failing initialisation here, when no bean of the type is registered, keeps the operation
    // from ever running with a null executor.
    if(!txManagerOpt.isPresent()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Missing Spring Transaction Manager bean: "+PlatformTransactionManager.class.getName()), this);
    }
    txExecutor = new TransactionExecutor(txManagerOpt.get());
  }

}
