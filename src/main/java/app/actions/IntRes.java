package app.actions;

/**
 * Raw resource identifier; every use points to this value.
 */
public abstract class IntRes {
    public static int resourceId = 2131361865;
}
