package com.belvomex.hubapp.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.calendar.EventDetailActivity;
import com.belvomex.hubapp.task.TaskListActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 6, jobs 1-3: the main screen's feed of a hub where another member posts and plans. */
@RunWith(AppTestRunner.class)
public class FeedTest {
    private final App mApp = new App();
    private String mUserId;
    private Group mHub;
    private OtherMember mBo;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("ann"), "Ann Lee");
        mHub = Accounts.createHub(mUserId, "Lees");
        mBo = new OtherMember("Bo Lee", mUserId, mHub);
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private FeedFragment launchFeed() {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        MainActivity main = mApp.waitForScreen(MainActivity.class);
        return mApp.waitFor("the feed", () -> {
            FeedFragment feed = (FeedFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return feed != null && feed.isResumed() ? feed : null;
        });
    }

    private static ListView list(FeedFragment feed) {
        return (ListView) feed.getView().findViewById(android.R.id.list);
    }

    private static List<String> cardTypes(ListView list) {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedCard) {
                types.add(((FeedCard) item).type);
            }
        }
        return types;
    }

    @Test
    public void feedShowsNewestCardsAPageAtATime() throws Exception {
        for (int i = 0; i < 21; i++) {
            mBo.post("Post " + i, null);
        }
        Thread.sleep(1100);
        List<String> tasks = mBo.taskList("Groceries", "milk", "eggs");
        Thread.sleep(1100);
        mBo.event("Picnic", new Date(), null);
        Thread.sleep(1100);
        mBo.comment(tasks.get(0), "Task", "Oat milk?");
        mBo.push();
        FeedFragment feed = launchFeed();
        MainActivity main = (MainActivity) feed.getActivity();
        ListView list = list(feed);
        mApp.waitFor("a page of cards", () -> cardTypes(list).size() == FeedFragment.CARD_PAGE_SIZE);
        assertEquals(Arrays.asList("Task", "Event", "TaskGroup", "Note"), cardTypes(list).subList(0, 4));
        assertEquals("Lees", main.getSupportActionBar().getTitle().toString());
        assertEquals("2 members", main.getSupportActionBar().getSubtitle().toString());
        // the options menu as the window asks the screen for it; a chat arrives
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(R.drawable.chat_bubble, shadowOf(menu.findItem(R.id.chat).getIcon()).getCreatedFromResId());
        ContentValues chat = new ContentValues();
        chat.put("from_me", 0);
        chat.put("jid", mBo.id + "@chat.messaging.example");
        chat.put("message", "Hi Ann");
        chat.put("read", 0);
        chat.put("date", System.currentTimeMillis());
        main.getContentResolver().insert(ChatProvider.CONTENT_URI, chat);
        mApp.waitFor("the chat badge", () -> shadowOf(menu.findItem(R.id.chat).getIcon()).getCreatedFromResId() == R.drawable.chat_bubble_badge);

        list.setSelection(list.getCount() - 1);
        mApp.waitFor("the rest of the cards", () -> cardTypes(list).size() == 24);
    }

    private static int position(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedCard && type.equals(((FeedCard) item).type)) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " card");
    }

    /** Taps the card of this type and returns the screen it opened, going back to the feed after. */
    private Activity open(ListView list, String type, Class<? extends Activity> screen) {
        int position = position(list, type);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Activity opened = mApp.waitForScreen(screen);
        mApp.back();
        mApp.waitForScreen(MainActivity.class);
        return opened;
    }

    @Test
    public void cardsOpenTheirItemsAndHide() throws Exception {
        String postId = mBo.post("Lunch on Sunday?", null);
        String eventId = mBo.event("Swim", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)), "FREQ=WEEKLY");
        List<String> tasks = mBo.taskList("Groceries", "milk");
        mBo.comment(tasks.get(0), "Task", "Oat milk?");
        mBo.push();
        ListView list = list(launchFeed());
        mApp.waitFor("four cards", () -> cardTypes(list).size() == 4);

        Activity note = open(list, "Note", NoteDetailActivity.class);
        assertEquals(postId, note.getIntent().getStringExtra(Constants.ITEM_ID));
        Activity event = open(list, "Event", EventDetailActivity.class);
        assertEquals(eventId, event.getIntent().getStringExtra(Constants.ITEM_ID));
        // the recurring event opens at an occurrence
        assertTrue(event.getIntent().hasExtra(EventDetailActivity.EXTRA_INSTANCE_START));
        Activity task = open(list, "Task", TaskDetailActivity.class);
        assertEquals(tasks.get(0), task.getIntent().getStringExtra(Constants.ITEM_ID));
        open(list, "TaskGroup", TaskListActivity.class);

        int position = position(list, "Note");
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.waitFor("the post's card hidden", () -> cardTypes(list).size() == 3 && !cardTypes(list).contains("Note"));
    }
}
