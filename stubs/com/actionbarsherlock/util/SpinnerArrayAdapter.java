/*
 * Stand-in for the ActionBarSherlock fork class com.actionbarsherlock.util.SpinnerArrayAdapter that the code uses
 * (ActionBarSherlock 4.4.0 has none): the ArrayAdapter that feeds the app's Sherlock spinners.
 */
package com.actionbarsherlock.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
    public SpinnerArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
