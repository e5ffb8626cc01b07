package cz.evtelor.mule.security.internal.function;

/**
 * Holder of the module's expression functions, declared on the extension. The module offers none
 * yet.
 */
public class ModuleFunctions {

}
