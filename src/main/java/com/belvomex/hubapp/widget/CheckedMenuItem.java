/*
 * Makes a RelativeLayout checkable by passing each Checkable call to a child CheckedTextView found
 * by id. The id defaults to R.id.text unless the four-argument constructor supplies another. The
 * child is looked up again on every call. If it is missing, setChecked and toggle do nothing and
 * isChecked returns false.
 */
package com.belvomex.hubapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.belvomex.hubapp.R;

public class CheckedMenuItem extends RelativeLayout implements Checkable {

    int mTextLayoutId;

    public CheckedMenuItem(Context context) {
        this(context, null);
    }

    public CheckedMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextLayoutId = R.id.text;
    }

    /**
     * textLayoutId is the id of the child view, not a layout resource.
     */
    public CheckedMenuItem(Context context, AttributeSet attrs, int defStyle, int textLayoutId) {
        super(context, attrs, defStyle);
        mTextLayoutId = textLayoutId;
    }

    @Override
    public void setChecked(boolean checked) {
        // The cast throws ClassCastException if the view with that id is not a CheckedTextView.
        CheckedTextView text = (CheckedTextView) this.findViewById(mTextLayoutId);
        if(text != null) {
            text.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        CheckedTextView text = (CheckedTextView) this.findViewById(mTextLayoutId);
        return text != null ? text.isChecked() : false;
    }

    @Override
    public void toggle() {
        CheckedTextView text = (CheckedTextView) this.findViewById(mTextLayoutId);
        if(text != null) {
            text.toggle();
        }

    }
}
