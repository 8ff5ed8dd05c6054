package app.resid;

/**
 * Android resources ids
 */
public abstract class MiscResIds {
    /**
     * Not final, so callers read the value at run time instead of inlining it.
     */
    public static int miscId = 2131230818;
}
