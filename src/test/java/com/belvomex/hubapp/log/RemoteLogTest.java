package com.belvomex.hubapp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.Syncs;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Job 5: RemoteLogger queues lines, RemoteLogSyncAdapter sends them to the TLS log intake. */
@RunWith(AppTestRunner.class)
public class RemoteLogTest {
    private final App mApp = new App();

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void loggedLinesAreQueuedThenSentToTheLogIntake() throws Exception {
        StandIn.requireRunning();
        String userId = Accounts.createUser(StandIn.uniqueEmail("lou"), "Lou");
        Accounts.signIn(mApp, userId, Collections.singletonList(Accounts.createHub(userId, "Lous").getId()));
        HubApplication app = Accounts.application();
        // the queue as another thread has it open meanwhile
        SQLiteDatabase queue = RemoteLogDbHelper.getInstance(app).getReadableDatabase();
        String marker = UUID.randomUUID().toString();
        app.getLogger().log(Log.WARN, "RemoteLogTest", "first " + marker);
        app.getLogger().log(Log.ERROR, "RemoteLogTest", "second " + marker, new IllegalStateException("boom"));

        String authority = app.getString(R.string.log_provider_authority);
        Account account = app.getCurrentUserAccount();
        mApp.waitFor("a sync requested", () -> Syncs.requested(account, authority) > 0);
        // the sync manager runs the requested syncs until both lines are in
        mApp.waitFor("both lines sent", () -> sync(account, authority) && intake(marker).size() == 2);
        List<String> lines = intake(marker);
        assertTrue(lines.get(0), lines.get(0).matches("YOUR_LOGENTRIES_TOKEN \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d\\+0000 "
                + "user=" + userId + " tag=RemoteLogTest first " + marker));
        // a stack trace stays on the line of its message
        assertTrue(lines.get(1), lines.get(1).contains("second " + marker + "\u2028java.lang.IllegalStateException: boom\u2028"));
        // sent lines leave the queue
        sync(account, authority);
        assertEquals(2, intake(marker).size());
        // neither the logger nor the sync closed the queue under the other thread
        assertEquals(0, DatabaseUtils.queryNumEntries(queue, RemoteLogDbHelper.TABLE_NAME));
    }

    private boolean sync(Account account, String authority) {
        try {
            Syncs.run(mApp, authority, account, Syncs.requestedExtras(account, authority));
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The lines the stand-in's log intake received that carry the marker. */
    private static List<String> intake(String marker) {
        try (InputStream in = new URL("http://127.0.0.1/_admin/logs").openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                if (all.getString(i).contains(marker)) {
                    lines.add(all.getString(i));
                }
            }
            return lines;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
