/*
 * Supplies a base set of display-option queries that each return a fixed default (false, zero, or
 * an empty list or array), except for a scale of 1024 and a step size of 10; no method reads its
 * Context, position or value arguments. The constructor's one task is to look up
 * LocalePicker.updateLocale(Locale) through ReflectionHelper and keep the result in localeUpdater.
 */
package app.display;

import android.content.Context;
import android.view.View;

import app.model.DisplayItem;
import app.reflect.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DisplayOptions {
    /**
     * The four mode values are public static but not final, so any code can reassign them for
     * every instance.
     */
    public static int modeOne = 1;
    public static int modeTwo = 2;
    public static int modeThree = 3;
    public static int modeFour = 4;
    /**
     * Static, so one value is shared by all instances; it starts at 0, which is none of the four
     * modes.
     */
    public static int selected;
    /**
     * A raw HashMap shared by all instances and visible to subclasses through protected access.
     */
    protected static final Map cache = new HashMap();
    private Method localeUpdater = null;

    /**
     * The lookup repeats on each construction, and each instance keeps its own result.
     */
    public DisplayOptions() {
        // Resolved through reflection because LocalePicker is a hidden framework class
        localeUpdater = ReflectionHelper.findMethod(ReflectionHelper.findClass("com.android.internal.app.LocalePicker"), "updateLocale", Locale.class);
    }

    public List getItems(Context context) {
        return new ArrayList();
    }

    public int getMinValue(Context context) {
        return 0;
    }

    public int getCount(Context context) {
        return 0;
    }

    public float getScale() {
        return 1024.0f;
    }

    public boolean isValidMode(int mode) {
        return false;
    }

    public boolean canApply(boolean enable) {
        return false;
    }

    /**
     * The step is 10 for every position.
     */
    public Integer getStepSize(int position) {
        return 10;
    }

    public Integer getValueAt(int position) {
        return 0;
    }

    public boolean canMove(Context context, int position) {
        return false;
    }

    public boolean isSelectable(Context context, int position) {
        return false;
    }

    public int getDefaultValue(Context context) {
        return 0;
    }

    public Integer[] getOptions(Context context) {
        return new Integer[0];
    }

    public Integer[] getIcons(Context context) {
        return new Integer[0];
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isEnabledFor(Context context) {
        return false;
    }

    public boolean accepts(DisplayItem options) {
        return false;
    }

    public boolean canRemove(Context context, int position) {
        return false;
    }

    public int getIconRes(Context context) {
        return 0;
    }

    public boolean canEdit(Context context, int position) {
        return false;
    }

    public int getCurrentValue(Context context) {
        return 0;
    }

    public boolean isInRange(int value, int mode) {
        return false;
    }

    public boolean isVisible(Context context) {
        return false;
    }

    public void bindView(View view, DisplayItem options) {
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isPinned(Context context, int position) {
        return false;
    }
}
