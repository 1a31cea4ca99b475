/*
 * Inserts rows through ChatProvider and checks the count that ChatBadgeLoader.loadInBackground
 * returns. chat builds one row per call from the given jid and the from_me and read flags, so the
 * test can mix received, read and sent rows. The test runs with a plain Application in place of
 * the app's own.
 */
package com.belvomex.hubapp.app.main;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.belvomex.hubapp.provider.ChatProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat icon's badge counts the messages received and not read yet, whoever sent them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatBadgeLoaderTest {

    private static void chat(Context context, String jid, int fromMe, int read) {
        ContentValues values = new ContentValues();
        values.put("from_me", fromMe);
        values.put("jid", jid);
        values.put("message", "hello");
        values.put("read", read);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(ChatProvider.CONTENT_URI, values);
    }

    @Test
    public void countsReceivedUnreadChatsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ChatBadgeLoader loader = new ChatBadgeLoader(context, null, "ann");
        // Zero before any row is inserted.
        assertEquals(Integer.valueOf(0), loader.loadInBackground());

        chat(context, "bo@chat.messaging.example", 0, 0);
        chat(context, "cy@chat.messaging.example", 0, 0);
        chat(context, "bo@chat.messaging.example", 0, 1);
        // sent, still queued (read is the delivery state for one's own messages)
        chat(context, "bo@chat.messaging.example", 1, 0);
        // Two, the unread received rows from bo and cy; bo's read row and one's own unread row are
        // not counted. The loader was made with ann, yet rows with other jids still count.
        assertEquals(Integer.valueOf(2), loader.loadInBackground());
    }
}
