package com.belvomex.hubapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner whose listener also hears a pick of the item already selected. The first selection is
 * reported once, as by a plain Spinner.
 */
public class ReselectionSpinner extends Spinner {
	private OnItemSelectedListener mListener;
	private boolean mReported;
	private boolean mReportedNow;

	public ReselectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(final OnItemSelectedListener listener) {
		mListener = listener;
		setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mReported = true;
				mReportedNow = true;
				listener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}

	@Override
	public void setSelection(int position) {
		boolean unchanged = position == getSelectedItemPosition();
		mReportedNow = false;
		super.setSelection(position);
		reportUnchanged(unchanged, position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean unchanged = position == getSelectedItemPosition();
		mReportedNow = false;
		super.setSelection(position, animate);
		reportUnchanged(unchanged, position);
	}

	private void reportUnchanged(boolean unchanged, int position) {
		// Only once a selection has been reported (before that the platform reports this one),
		// and not twice when the platform reported it already.
		if (unchanged && mReported && !mReportedNow && mListener != null) {
			mListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
