package org.melvomex.api;

public interface GssOids
{
	/**
	 * Built through Oid's protected two-argument constructor, reachable within this package.
	 */
	public static final Oid KRB5_MECH_OID = new Oid( "1.3.6.1.5.6.3", false );
	public static final Oid KRB5_NT_PRINCIPAL_NAME_OID = new Oid( "1.3.6.1.5.6.2", false );
}
