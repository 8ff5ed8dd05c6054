/*
 * Six Android resource ids in public static ints, which are not final and can be reassigned.
 */
package app.resid;

/**
 * Android resources ids
 */
public abstract class ViewResIds {
    public static int viewId1 = 2131296340;
    public static int viewId2 = 2131296352;
    public static int viewId3 = 2131296353;
    public static int viewId4 = 2131296354;
    public static int viewId5 = 2131296360;
    public static int viewId6 = 2131296433;
}
