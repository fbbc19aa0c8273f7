/*
 * Abstract factory: subclasses create GssOids names and GssContext objects for a peer and
 * mechanism.
 */
package org.melvomex.api;

public abstract class GssManager
{
	public static GssManager getInstance()
	{
		return null;
	}

	public abstract GssOids createName( String nameStr, Oid nameType );

	public abstract GssContext createContext( GssOids peer, Oid mech, GssMarker myCred, int lifetime );

	public GssManager()
	{
	}
}
