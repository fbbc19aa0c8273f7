/*
 * Object identifier used as a name type and mechanism; two Oids are equal only when they are the
 * same instance.
 */
package org.melvomex.api;

public class Oid
{
	public Oid(String s)
	{
	}

	protected Oid(String s, boolean flag)
	{
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Oid)
			return this == obj;
		else
			return false;
	}

	@Override
	public String toString()
	{
		return null;
	}

}
