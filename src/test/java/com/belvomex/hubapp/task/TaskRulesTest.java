package com.belvomex.hubapp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvomex.hubapp.util.DocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The orders a task list is sorted in, and when a repeating task falls due next. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskRulesTest {

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 9, 0);
        return calendar.getTime();
    }

    /** A row as TaskListLoader hands it to the list. */
    private static Map<String, Object> row(String name, double position, Date createdAt, Date dueDate) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", name);
        row.put("name", name);
        row.put("position", position);
        row.put("completed", false);
        row.put("createdAt", createdAt == null ? null : DocUtils.formatDateString(createdAt));
        row.put("dueDate", dueDate == null ? null : DocUtils.formatDateString(dueDate));
        return row;
    }

    private static List<String> names(List<TaskListItem> tasks) {
        List<String> names = new ArrayList<>();
        for (TaskListItem task : tasks) {
            names.add(task.getName());
        }
        return names;
    }

    @Test
    public void sortOrders() {
        Map<String, Object> repeating = row("daily walk", 1, date(2024, 1, 2), date(2024, 4, 1));
        repeating.put("rrule", "1-Days");
        repeating.put("anchorDate", DocUtils.formatDateString(date(2024, 4, 29)));
        // Highest position first, as TaskListLoader's descending query yields them.
        List<Map<String, Object>> rows = Arrays.asList(
                row("Bread", 4, null, null),
                row("carrots", 3, date(2024, 1, 1), date(2024, 5, 1)),
                row("apples", 2, date(2024, 1, 3), date(2024, 5, 1)),
                repeating);
        EditableTaskList list = new EditableTaskList(null);
        list.refreshData(rows, "u1");

        assertEquals(Arrays.asList("Bread", "carrots", "apples", "daily walk"), names(list.getOpenTasks()));
        list.changeSortOrder(TaskSort.NEWEST);
        // No creation date counts as the oldest.
        assertEquals(Arrays.asList("apples", "daily walk", "carrots", "Bread"), names(list.getOpenTasks()));
        list.changeSortOrder(TaskSort.ALPHABETICAL);
        // Case-sensitive: capitals first.
        assertEquals(Arrays.asList("Bread", "apples", "carrots", "daily walk"), names(list.getOpenTasks()));
        list.changeSortOrder(TaskSort.DUE_DATE);
        // The repeating task is due the day after its anchor; equal dates go by position; no date
        // comes last.
        assertEquals(Arrays.asList("daily walk", "carrots", "apples", "Bread"), names(list.getOpenTasks()));
    }

    @Test
    public void repetitionNextDueDate() {
        TaskRepetition monthly = TaskRepetition.parse("1-Months");
        assertEquals("1-Months", monthly.getRrule());
        // A month after January 31st is the last day of February.
        assertEquals(date(2024, 2, 29), monthly.getNextDueDate(date(2024, 1, 31)));

        TaskRepetition fortnightly = TaskRepetition.parse("2-Weeks");
        assertEquals(date(2024, 1, 15), fortnightly.getNextDueDate(date(2024, 1, 1)));
        assertEquals("Every 2 weeks", fortnightly.getLabel(RuntimeEnvironment.getApplication().getResources()));

        assertNull(TaskRepetition.parse("3-Fortnights"));
        assertNull(TaskRepetition.parse(null));
    }
}
