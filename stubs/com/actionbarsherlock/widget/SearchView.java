/*
 * Stand-in for the SearchView of the ActionBarSherlock fork that the code uses. ActionBarSherlock 4.4.0's
 * com.actionbarsherlock.widget.SearchView lacks setMinWidth(int) and setReducedWidth(int); this source replaces it
 * at build time. Built on ABS 4.4.0 resources and Android widgets, with the members the app calls plus
 * onQueryRefine(CharSequence), which ABS's SuggestionsAdapter calls. No suggestions, voice search or
 * SearchableInfo (the app uses none).
 */
package com.actionbarsherlock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.CollapsibleActionView;

public class SearchView extends LinearLayout implements CollapsibleActionView {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final ImageView mSearchButton;
    private final EditText mQueryTextView;
    private final ImageView mCloseButton;
    private OnQueryTextListener mOnQueryChangeListener;
    private OnClickListener mOnSearchClickListener;
    private boolean mIconified;
    private int mMaxWidth;
    private int mMinWidth;
    private int mReducedWidth;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        OnClickListener buttons = new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconified(v == mCloseButton);
            }
        };
        mSearchButton = new ImageView(context, null, R.attr.actionButtonStyle);
        mSearchButton.setImageDrawable(themeDrawable(R.attr.searchViewSearchIcon));
        mSearchButton.setOnClickListener(buttons);
        addView(mSearchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mQueryTextView = new EditText(context);
        mQueryTextView.setBackgroundDrawable(themeDrawable(R.attr.searchViewTextField));
        mQueryTextView.setSingleLine(true);
        mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mQueryTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnQueryChangeListener != null) {
                    mOnQueryChangeListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mQueryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmitQuery();
                return true;
            }
        });
        addView(mQueryTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCloseButton = new ImageView(context, null, R.attr.actionButtonStyle);
        mCloseButton.setImageDrawable(themeDrawable(R.attr.searchViewCloseIcon));
        mCloseButton.setOnClickListener(buttons);
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        updateViewsVisibility(true);
    }

    private Drawable themeDrawable(int attr) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] { attr });
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    /** Called when the search button is clicked, or the view is opened with setIconified(false). */
    public void setOnSearchClickListener(OnClickListener listener) {
        mOnSearchClickListener = listener;
    }

    public void setQueryHint(CharSequence hint) {
        mQueryTextView.setHint(hint);
    }

    public void setQuery(CharSequence query, boolean submit) {
        mQueryTextView.setText(query);
        mQueryTextView.setSelection(mQueryTextView.length());
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    /** Called by ABS's SuggestionsAdapter: puts a suggestion's text in the box without submitting it. */
    void onQueryRefine(CharSequence queryText) {
        setQuery(queryText, false);
    }

    /**
     * false opens the text box (and tells the search click listener); true acts as the close button: it first
     * clears a non-empty text, and folds the view back to its search button once the text is empty.
     */
    public void setIconified(boolean iconify) {
        if (!iconify) {
            updateViewsVisibility(false);
            mQueryTextView.requestFocus();
            setImeVisibility(true);
            if (mOnSearchClickListener != null) {
                mOnSearchClickListener.onClick(this);
            }
        } else if (mQueryTextView.length() > 0) {
            mQueryTextView.setText("");
            mQueryTextView.requestFocus();
        } else {
            clearFocus();
            updateViewsVisibility(true);
        }
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
        requestLayout();
    }

    /** The open search box gives up this many pixels of the room it is offered, so other action items stay visible. */
    public void setReducedWidth(int reducedWidth) {
        mReducedWidth = reducedWidth;
        requestLayout();
    }

    @Override
    public void clearFocus() {
        setImeVisibility(false);
        super.clearFocus();
        mQueryTextView.clearFocus();
    }

    @Override
    public void onActionViewExpanded() {
        mQueryTextView.setText("");
        setIconified(false);
    }

    @Override
    public void onActionViewCollapsed() {
        clearFocus();
        updateViewsVisibility(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIconified) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Open: the maximum (or ABS's preferred) width, cut to the room offered less the reduced width, and
        // never below the minimum width.
        int width = mMaxWidth > 0 ? mMaxWidth : getResources().getDimensionPixelSize(R.dimen.abs__search_view_preferred_width);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec) - mReducedWidth);
        }
        width = Math.max(width, mMinWidth);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private void updateViewsVisibility(boolean collapsed) {
        mIconified = collapsed;
        mSearchButton.setVisibility(collapsed ? VISIBLE : GONE);
        mQueryTextView.setVisibility(collapsed ? GONE : VISIBLE);
        mCloseButton.setVisibility(collapsed ? GONE : VISIBLE);
    }

    private void onSubmitQuery() {
        CharSequence query = mQueryTextView.getText();
        if (mOnQueryChangeListener != null && TextUtils.getTrimmedLength(query) > 0) {
            mOnQueryChangeListener.onQueryTextSubmit(query.toString());
        }
    }

    private void setImeVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(mQueryTextView, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
