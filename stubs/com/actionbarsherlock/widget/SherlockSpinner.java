/*
 * Stand-in for the ActionBarSherlock fork class com.actionbarsherlock.widget.SherlockSpinner that the code uses
 * (ActionBarSherlock 4.4.0 has none). Built on ABS 4.4.0's IcsSpinner; the (Context) constructor is the one ABS's
 * MenuInflater uses for action views.
 */
package com.actionbarsherlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.lang.reflect.Field;

public class SherlockSpinner extends IcsSpinner {
    public SherlockSpinner(Context context) {
        this(context, null);
    }

    public SherlockSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the drop-down list extend beyond the window (false) or keeps it inside (true). IcsSpinner keeps its
     * drop-down (IcsSpinner.mPopup, an IcsListPopupWindow whose own mPopup is the PopupWindow) private, so it is
     * reached by reflection; if those fields cannot be reached the call does nothing (the list stays clipped).
     */
    public void setClippingEnabled(boolean enabled) {
        try {
            Field dropDown = IcsSpinner.class.getDeclaredField("mPopup");
            dropDown.setAccessible(true);
            Field window = IcsListPopupWindow.class.getDeclaredField("mPopup");
            window.setAccessible(true);
            ((PopupWindow) window.get(dropDown.get(this))).setClippingEnabled(enabled);
        } catch (Exception e) {
        }
    }
}
