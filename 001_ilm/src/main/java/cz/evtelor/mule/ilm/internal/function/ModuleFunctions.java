package cz.evtelor.mule.ilm.internal.function;

/**
 * Expression functions of the module. The module declares the class; no function is called from
 * its code or configuration yet.
 */
public final class ModuleFunctions {
}
