/*
 * Holds three values of independent types in public final fields, and of builds one with its type
 * arguments inferred from the arguments.
 */
package com.norritia.util;

/**
 * An immutable group of three values.
 */
public class Triple<A, B, C> {
	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
		return new Triple<A, B, C>(first, second, third);
	}
}
