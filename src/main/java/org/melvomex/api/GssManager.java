package org.melvomex.api;

/**
 * Subclasses create names and contexts for a given mechanism Oid.
 */
public abstract class GssManager
{
	public static GssManager getInstance()
	{
		return null;
	}

	public abstract GssName createName( String nameStr, Oid nameType );

	public abstract GssContext createContext( GssName peer, Oid mech, GssCredential myCred, int lifetime );

	public GssManager()
	{
	}
}
