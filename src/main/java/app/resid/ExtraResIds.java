/*
 * Two Android resource ids kept as public static ints that are not final.
 */
package app.resid;

/**
 * Android resources ids
 */
public abstract class ExtraResIds {
    public static int extraId1 = 2131755385;
    public static int extraId2 = 2131755386;
}
