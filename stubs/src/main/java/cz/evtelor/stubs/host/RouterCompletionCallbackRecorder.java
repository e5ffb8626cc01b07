/*
 * Stand-in for the Mule runtime's RouterCompletionCallback: records how a router completed.
 */
package cz.evtelor.stubs.host;

import org.mule.runtime.extension.api.runtime.process.RouterCompletionCallback;

/** Keeps the result or the error the router completed with. */
public class RouterCompletionCallbackRecorder extends CompletionCallbackRecorder<Object, Object> implements RouterCompletionCallback {
}
