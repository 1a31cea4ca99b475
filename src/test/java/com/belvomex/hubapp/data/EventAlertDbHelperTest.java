package com.belvomex.hubapp.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * The reminder table the calendar jobs read and write: on a new install the main thread and the
 * sync thread may open it at the same moment, each through its own helper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventAlertDbHelperTest {

    @Test
    public void twoHelpersOpeningANewDatabaseAtOnceBothGetIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final List<Exception> failures = new ArrayList<>();
        // Without the shared lock about one try in ten lost the race.
        for (int i = 0; i < 100; i++) {
            context.deleteDatabase("event_alerts.db");
            final CyclicBarrier together = new CyclicBarrier(2);
            List<Thread> threads = new ArrayList<>();
            for (int j = 0; j < 2; j++) {
                threads.add(new Thread(() -> {
                    try {
                        together.await();
                        new EventAlertDbHelper(context).getReadableDatabase().close();
                    } catch (Exception e) {
                        synchronized (failures) {
                            failures.add(e);
                        }
                    }
                }));
            }
            for (Thread thread : threads) {
                thread.start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
        }
        assertEquals("[]", failures.toString());
    }
}
