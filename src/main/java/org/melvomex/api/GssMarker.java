package org.melvomex.api;

/**
 * Has no members; createContext takes it as its myCred argument.
 */
public interface GssMarker extends Cloneable {

}
