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

	public abstract GssOids createName( String s, Oid oid );

	public abstract GssContext createContext( GssOids srcName, Oid mech, GssMarker cb, int reqOpts );

	public GssManager()
	{
	}
}
