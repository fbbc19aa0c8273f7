package org.melvomex.api;

/**
 * Has no members; createContext takes it as its cb argument.
 */
public interface GssMarker extends Cloneable {

}
