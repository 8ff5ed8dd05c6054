/*
 * Seven Android resource ids held as public static ints. They are not final, so any code can
 * reassign them at runtime.
 */
package app.resid;

/**
 * Android resources ids
 */
public abstract class StringResIds {
    public static int stringId1 = 2131689515;
    public static int stringId2 = 2131689517;
    public static int stringId3 = 2131689518;
    public static int stringId4 = 2131689521;
    public static int stringId5 = 2131689534;
    public static int stringId6 = 2131689535;
    public static int stringId7 = 2131689536;
}
