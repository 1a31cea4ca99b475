/*
 * Lists the task sort options. Each one is tied to a label resource, a comparator over
 * TaskListItem and the paid feature that unlocks it, which is null for PRIORITY.
 */
package com.belvomex.hubapp.task;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.payment.PaidFeature;

import java.util.Comparator;
import java.util.Date;

public enum TaskSort {

    PRIORITY(R.string.task_sort_option_priority, new PriorityComparator(), null),
    NEWEST(R.string.task_sort_option_newest, new NewestComparator(), PaidFeature.SORT_TASK_NEWEST),
    ALPHABETICAL(
            R.string.task_sort_option_alphabetical,
            new AlphabeticalComparator(),
            PaidFeature.SORT_TASK_ALPHABETICAL),
    DUE_DATE(R.string.task_sort_option_due_date, new DueDateComparator(), PaidFeature.SORT_TASK_DUE_DATE);

    private final int mLabelId;
    private final Comparator<TaskListItem> mComparator;
    private final PaidFeature mPaidFeature;

    private TaskSort(int labelId, Comparator<TaskListItem> comparator, PaidFeature paidFeature) {
        mLabelId = labelId;
        mComparator = comparator;
        mPaidFeature = paidFeature;
    }

    public int getLabelId() {
        return mLabelId;
    }

    public Comparator<TaskListItem> getTaskComparator() {
        return mComparator;
    }

    public PaidFeature getPaidFeature() {
        return mPaidFeature;
    }

    private static class DueDateComparator implements Comparator<TaskListItem> {

        @Override
        public int compare(TaskListItem lhs, TaskListItem rhs) {
            // A missing due date is replaced by the latest possible date, so undated tasks sort
            // after all dated ones.
            Date leftDate = lhs.getNextDueDate() != null ? lhs.getNextDueDate() : new Date(Long.MAX_VALUE);
            Date rightDate = rhs.getNextDueDate() != null ? rhs.getNextDueDate() : new Date(Long.MAX_VALUE);
            int result = leftDate.compareTo(rightDate);

            // Fall back to descending position when due dates match
            if (result == 0) {
                // Negating reverses the order. For example, positions 3.0 and 1.5 compare as 1,
                // which becomes -1, so the higher position comes first.
                result = Double.compare(lhs.getPosition(), rhs.getPosition()) * -1;
            }

            return result;
        }
    }

    private static class AlphabeticalComparator implements Comparator<TaskListItem> {

        @Override
        public int compare(TaskListItem lhs, TaskListItem rhs) {
            // String.compareTo orders by character code and is case-sensitive, so "Zebra" sorts
            // before "apple".
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    private static class NewestComparator implements Comparator<TaskListItem> {

        @Override
        public int compare(TaskListItem lhs, TaskListItem rhs) {
            // A missing creation date becomes the epoch. The result is negated, so the newest
            // tasks come first and undated tasks come last.
            Date leftDate = lhs.getCreatedAt() != null ? lhs.getCreatedAt() : new Date(0);
            Date rightDate = rhs.getCreatedAt() != null ? rhs.getCreatedAt() : new Date(0);
            return leftDate.compareTo(rightDate) * -1;
        }
    }

    private static class PriorityComparator implements Comparator<TaskListItem> {

        @Override
        public int compare(TaskListItem lhs, TaskListItem rhs) {
            return Double.compare(lhs.getPosition(), rhs.getPosition()) * -1;
        }
    }
}
