/*
 * Shares two Oid constants for the anonymous and host-based service name types.
 */
package org.melvomex.api;

public interface GssOids
{
	public static final Oid NT_ANONYMOUS = new Oid( "1.3.6.1.5.6.3", false );
	public static final Oid NT_HOSTBASED_SERVICE = new Oid( "1.3.6.1.5.6.2", false );
}
