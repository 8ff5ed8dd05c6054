/*
 * Four Android resource ids held in public, non-final static ints.
 */
package app.resid;

/**
 * Android resources ids
 */
public abstract class LayoutResIds {
    public static int layoutId1 = 2131492894;
    public static int layoutId2 = 2131492895;
    public static int layoutId3 = 2131492896;
    public static int layoutId4 = 2131492897;
}
