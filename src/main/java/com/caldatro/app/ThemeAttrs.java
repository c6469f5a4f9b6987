/*
 * Holds two public constant arrays of integer attribute identifiers.
 */
package com.caldatro.app;

public final class ThemeAttrs {
    public static final int[] tintAttrs = {
            2130968577, 2130968578
    };
    public static final int[] dimenAttrs = {
            2130968744, 2130968745
    };
}
