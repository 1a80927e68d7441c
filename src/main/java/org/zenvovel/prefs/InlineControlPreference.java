/*
 * Row preferences that inflate a control layout into a container inside a shared row layout and
 * toggle an expanded panel on click. The row view itself is made unclickable; the container takes
 * focus and clicks and exposes one expand or collapse accessibility action, and each route leads
 * to performClick. The expanded flag sets the panel's visibility at bind time, every change calls
 * notifyChanged to rebind, and the flag is saved and restored through SavedState.
 */
package org.zenvovel.prefs;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import preferences.Ids;

// Basisklasse für Einstellungszeilen, deren Bedienelement standardmäßig eingeklappt ist,
// bis die Zeile ein- bzw. ausgeklappt wird.
public abstract class InlineControlPreference extends Preference {
    // Ursprüngliches Layout der Einstellung; wird beim Binden in den Container der Zeile eingefügt.
    private final int layoutResId = getLayoutResource();
    private boolean expanded;

    /**
     * Order matters: the field initializer captures the layout left by the superclass constructor
     * before this body swaps in the row layout, so the control layout is still known for
     * inflation.
     */
    protected InlineControlPreference(Context context, AttributeSet attrs, int rowLayoutResId) {
        super(context, attrs);
        setLayoutResource(rowLayoutResId);
        setSingleLineTitle(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        final ViewGroup container =
                (ViewGroup) holder.findViewById(Ids.controlContainer);
        // A recycled row view already holds the control, so inflating only into an empty container
        // avoids adding it twice.
        if (container.getChildCount() == 0) {
            LayoutInflater.from(getContext()).inflate(layoutResId, container, true);
        }

        super.onBindViewHolder(holder);

        // The default binding makes the whole row clickable; this undoes it so that only the
        // container toggles the row.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
        holder.itemView.setFocusable(false);
        container.setFocusable(true);
        container.setOnClickListener(view -> performClick());
        // A new delegate on each bind offers only the one action that fits the current state.
        ViewCompat.setAccessibilityDelegate(
                container,
                new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.addAction(
                                expanded
                                        ? AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE
                                        : AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND);
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                        // Acts only while enabled and only when the requested action changes the
                        // state: the first code while collapsed, the second while expanded.
                        // Anything else goes to the default handling.
                        if (isEnabled()
                                && ((action == 0x40000
                                                        && !expanded)
                                        || (action == 0x80000
                                                        && expanded))) {
                            performClick();
                            return true;
                        }
                        return super.performAccessibilityAction(host, action, arguments);
                    }
                });
        // The panel follows expanded only at bind time, which is why every state change calls
        // notifyChanged.
        holder.findViewById(Ids.expandedPanel).setVisibility(
                expanded
                        ? View.VISIBLE
                        : View.GONE);
    }

    @Override
    protected void onClick() {
        // A click collapses an expanded row and expands a collapsed one.
        if (expanded) {
            collapse();
        } else {
            expanded = true;
            notifyChanged();
        }
    }

    /**
     * Does nothing when already collapsed, which avoids a needless rebind.
     */
    void collapse() {
        if (expanded) {
            expanded = false;
            notifyChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state is always wrapped, so onRestoreInstanceState gets a SavedState back.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.expanded = expanded;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state goes straight to the superclass and leaves expanded unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        expanded = savedState.expanded;
        notifyChanged();
    }

    public static final class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        boolean expanded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written as 1 or 0 after the parent state; the Parcel constructor reads it back in
            // the same order.
            dest.writeInt(expanded ? 1 : 0);
        }

        SavedState(Parcel source) {
            super(source);
            expanded = source.readInt() != 0;
        }
    }
}
