package cz.evtelor.mule.itm.api;

/**
 * Constants of the module, exported to applications.
 */
public final class ToolBoxModuleConstants {

	private ToolBoxModuleConstants() {
	}
}
