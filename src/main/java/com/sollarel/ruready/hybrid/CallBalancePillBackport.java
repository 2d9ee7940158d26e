/*
 * Declares an empty public final class with no fields or methods.
 */
package com.sollarel.ruready.hybrid;

public final class CallBalancePillBackport {}
