/*
 * Declares a security context: callers check isEstablished, set per-message options such as
 * confidentiality, integrity and replay detection, wrap a byte range given by offset and length,
 * and call dispose.
 */
package org.melvomex.api;

public interface GssContext
{

	public abstract boolean isEstablished();

	public abstract byte[] wrap( byte[] msg, int offset, int len, WrapProperties props );

	public abstract byte[] wrap( byte[] msg, int offset, int len );

	public abstract void setSequenceDetection( boolean flag );

	public abstract void setReplayDetection( boolean flag );

	public abstract void setConfidentiality( boolean flag );

	public abstract void setIntegrity( boolean flag );

	public abstract void setAnonymity( boolean flag );

	public abstract void dispose();
}
