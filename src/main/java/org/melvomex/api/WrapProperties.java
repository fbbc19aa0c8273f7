package org.melvomex.api;

/**
 * Per-message properties that GssContext.wrap takes; no member is used.
 */
public class WrapProperties
{
}
