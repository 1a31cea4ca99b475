/*
 * Shows a dialog with two spinners, one for an amount from 1 to 10 and one for a repetition unit.
 * Both are preselected from a rule string that is passed in the fragment arguments and parsed in
 * onCreate. Choosing an amount rebuilds the unit labels in the matching plural form. On OK, the
 * selected spinner positions are mapped back to AMOUNTS and UNITS, turned into a TaskRepetition
 * and passed to the hosting activity if it implements OnRepetitionChangedListener; Cancel only
 * closes the dialog.
 */
package com.belvomex.hubapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belvomex.hubapp.R;

public class TaskRepetitionDialogFragment extends DialogFragment {

    public interface OnRepetitionChangedListener {
        void onRepetitionChange(TaskRepetition repetition);
    }

    public static final String ARG_RRULE = "rrule";

    private static final Integer[] AMOUNTS = new Integer[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    private static final TaskRepetition.Unit[] UNITS = TaskRepetition.Unit.values();

    private OnRepetitionChangedListener mListener;
    /**
     * Null when no rule argument was given or the rule did not parse; the spinners then keep their
     * first entries.
     */
    private TaskRepetition mInitialValue;
    private ArrayAdapter<String> mUnitAdapter;
    private Spinner mAmountSpinner, mUnitSpinner;

    public static TaskRepetitionDialogFragment withArgs(String initialRrule) {
        Bundle args = new Bundle();
        args.putString(ARG_RRULE, initialRrule);

        TaskRepetitionDialogFragment dialog = new TaskRepetitionDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_RRULE)) {
            mInitialValue = TaskRepetition.parse(getArguments().getString(ARG_RRULE));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = getActivity().getLayoutInflater().inflate(R.layout.task_repetition_dialog, null);
        mAmountSpinner = (Spinner) view.findViewById(R.id.amount);
        mUnitSpinner = (Spinner) view.findViewById(R.id.unit);
        // The amount spinner's selection callback calls updateUnitSpinnerLabels, which needs the
        // mUnitAdapter that initUnitSpinner creates.
        initAmountSpinner();
        initUnitSpinner();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.task_repetition_dialog_title);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new PositiveClickListener());
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, mListener stays null and OK changes
        // nothing.
        if (activity instanceof OnRepetitionChangedListener) {
            mListener = (OnRepetitionChangedListener) activity;
        }
    }

    private void initAmountSpinner() {
        ArrayAdapter<Integer> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, AMOUNTS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAmountSpinner.setAdapter(adapter);
        mAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int amount = (int) parent.getAdapter().getItem(position);
                updateUnitSpinnerLabels(amount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (mInitialValue != null) {
            for (int i = 0; i < AMOUNTS.length; i++) {
                // The Integer element is unboxed, so values are compared; an amount outside 1 to
                // 10 leaves the first position selected.
                if (AMOUNTS[i] == mInitialValue.getAmount()) {
                    mAmountSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void initUnitSpinner() {
        mUnitAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Need to initialize a dummy value because we'll update the value when the spinner gets
        // initialized.
        int amount = 1;
        if (mInitialValue != null) {
            amount = mInitialValue.getAmount();
        }
        // The labels are filled before the adapter is attached, so the selection below has items
        // to choose from.
        updateUnitSpinnerLabels(amount);

        mUnitSpinner.setAdapter(mUnitAdapter);

        if (mInitialValue != null) {
            for (int i = 0; i < UNITS.length; i++) {
                if (UNITS[i] == mInitialValue.getUnit()) {
                    mUnitSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Refills the labels in UNITS order, so each label's position still equals its unit's index in
     * UNITS, which PositiveClickListener relies on. Notifying is turned off during the refill so
     * the spinner is told about the change only once, at the end.
     */
    private void updateUnitSpinnerLabels(int forAmount) {
        mUnitAdapter.setNotifyOnChange(false);
        mUnitAdapter.clear();
        for (TaskRepetition.Unit unit : UNITS) {
            mUnitAdapter.add(unit.getName(getResources(), forAmount));
        }
        mUnitAdapter.notifyDataSetChanged();
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mListener != null) {
                // Positions index directly into AMOUNTS and UNITS because both adapters were
                // filled from those arrays in the same order.
                int amount = AMOUNTS[mAmountSpinner.getSelectedItemPosition()];
                TaskRepetition.Unit unit = UNITS[mUnitSpinner.getSelectedItemPosition()];
                TaskRepetition repetition = new TaskRepetition(amount, unit);
                mListener.onRepetitionChange(repetition);
            }
        }
    }
}
