/*
 * Drives the main screen's feed and the post screens with two members in one hub. setUp creates
 * Ann's account and her hub Lees, plus OtherMember Bo, who joins it and writes posts, task lists,
 * events and comments that reach Ann's device after push. launchFeed signs Ann in and waits for a
 * resumed FeedFragment in the content frame; the tests then read FeedCard items off its ListView,
 * tap them, and answer the picker with a canned ACTION_GET_CONTENT photo. Other tests run the
 * upload services and FileUploadSyncAdapter directly, then fetch the uploaded images by URL to
 * check their size.
 */
package com.belvomex.hubapp.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageView;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.belvomex.hubapp.BuildConfig;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.CommentImageView;
import com.belvomex.hubapp.activity.NewPostActivity;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.activity.NoteImageView;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.app.services.ChatImageUploadService;
import com.belvomex.hubapp.app.sync.FileUploadSyncAdapter;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.calendar.EventDetailActivity;
import com.belvomex.hubapp.task.TaskListActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.service.PhotoPostUploadService;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Issue 6's jobs: the main screen's feed of a hub where another member posts and plans, new posts, post detail. */
@RunWith(AppTestRunner.class)
public class FeedTest {
    private final App mApp = new App();
    private String mEmail;
    private String mUserId;
    private Group mHub;
    /**
     * Bo, the hub's second member; his writes reach Ann's device only after push.
     */
    private OtherMember mBo;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mEmail = StandIn.uniqueEmail("ann");
        mUserId = Accounts.createUser(mEmail, "Ann Lee");
        mHub = Accounts.createHub(mUserId, "Lees");
        mBo = new OtherMember("Bo Lee").joins(mUserId, mHub);
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private FeedFragment launchFeed() {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        return openFeed();
    }

    /**
     * Kept apart from launchFeed so that a test can set up the account itself first; the wait
     * returns a FeedFragment only once it is present and resumed.
     */
    private FeedFragment openFeed() {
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

    /**
     * Only FeedCard items are kept, so adapter rows of other kinds are not counted.
     */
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
        // 21 posts, then a task list, an event and a comment, each step over a second after the
        // last, so that the newest-first order is fixed.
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
        // The first page holds CARD_PAGE_SIZE cards, although 24 items were written.
        mApp.waitFor("a page of cards", () -> cardTypes(list).size() == FeedFragment.CARD_PAGE_SIZE);
        // Newest first: the task Bo commented on is on top, then the event, the task list, and the
        // newest post.
        assertEquals(Arrays.asList("Task", "Event", "TaskGroup", "Note"), cardTypes(list).subList(0, 4));
        assertEquals("Lees", main.getSupportActionBar().getTitle().toString());
        // Ann and Bo make the two members.
        assertEquals("2 members", main.getSupportActionBar().getSubtitle().toString());
        // the options menu as the window asks the screen for it; a chat arrives
        Menu menu = new RoboMenu(main);
        // onCreatePanelMenu fills the RoboMenu the way the window would, so that the chat item's
        // icon can be read.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // With no unread chat yet, the icon is the plain bubble.
        assertEquals(R.drawable.chat_bubble, shadowOf(menu.findItem(R.id.chat).getIcon()).getCreatedFromResId());
        ContentValues chat = new ContentValues();
        chat.put("from_me", 0);
        chat.put("jid", mBo.id + "@chat.messaging.example");
        chat.put("message", "Hi Ann");
        chat.put("read", 0);
        chat.put("date", System.currentTimeMillis());
        main.getContentResolver().insert(ChatProvider.CONTENT_URI, chat);
        // A received unread chat must switch the same menu item to the badge icon.
        mApp.waitFor("the chat badge", () -> shadowOf(menu.findItem(R.id.chat).getIcon()).getCreatedFromResId() == R.drawable.chat_bubble_badge);

        // Selecting the last row loads the next page; the 24 cards are the 21 posts, the task
        // list, the event and the commented task.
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
        // When nothing matches, the test fails with the card type named.
        throw new AssertionError("no " + type + " card");
    }

    /** Taps the card of this type and returns the screen it opened, going back to the feed after. */
    private Activity open(ListView list, String type, Class<? extends Activity> screen) {
        int position = position(list, type);
        // performItemClick is passed the adapter's item id for that position, as a tap on the row
        // would pass it.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Activity opened = mApp.waitForScreen(screen);
        // Back to the feed after each card, so the next open starts from the same list.
        mApp.back();
        mApp.waitForScreen(MainActivity.class);
        return opened;
    }

    @Test
    public void cardsOpenTheirItemsAndHide() throws Exception {
        String postId = mBo.post("Lunch on Sunday?", null);
        // A weekly event that started three days ago, so it has occurrences.
        String eventId = mBo.event("Swim", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)), "FREQ=WEEKLY");
        List<String> tasks = mBo.taskList("Groceries", "milk");
        mBo.comment(tasks.get(0), "Task", "Oat milk?");
        mBo.push();
        ListView list = list(launchFeed());
        // Four cards: the post, the event, the task list and the task Bo commented on.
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
        // Long-press the post's card and confirm with the dialog's positive button; the card must
        // then leave the list, leaving three.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.waitFor("the post's card hidden", () -> cardTypes(list).size() == 3 && !cardTypes(list).contains("Note"));
    }

    /** A photo in the gallery: a JPEG of this size. */
    private static File photo(int width, int height) throws Exception {
        // One flat colour, written as a JPEG at quality 90 to a new temp file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        File file = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** In the picker the view opened: "choose photo" (the gallery answers). */
    private void choosePhoto(MainActivity main) {
        PickerDialogFragment picker = mApp.waitFor("the picker", () -> (PickerDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag(PickerDialogFragment.DIALOG_PICKER));
        ListView choices = (ListView) picker.getDialog().findViewById(android.R.id.list);
        // Row 1 of the picker's list is choose photo; idle lets the canned gallery answer be
        // delivered.
        choices.performItemClick(null, 1, 1);
        mApp.idle();
    }

    /** The file uploads the app queued, run as the sync manager runs FileUploadSyncAdapter. */
    private void runFileUploadSync() throws Exception {
        // The provider client is acquired for FileUploadContract's authority and released after
        // onPerformSync returns; the sync runs with an empty extras bundle and a fresh SyncResult.
        ContentProviderClient client = Accounts.application().getContentResolver()
                .acquireContentProviderClient(FileUploadContract.AUTHORITY);
        new FileUploadSyncAdapter(Accounts.application(), Accounts.session(), Accounts.application().getLogger())
                .onPerformSync(Accounts.session().getAccount(), Bundle.EMPTY, FileUploadContract.AUTHORITY, client, new SyncResult());
        client.release();
    }

    private int queuedUploads() {
        // Every row in the upload queue is counted; try-with-resources closes the cursor.
        try (Cursor cursor = Accounts.application().getContentResolver()
                .query(FileUploadContract.Files.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The image stored at this S3 URL. */
    private static Bitmap download(String url) throws Exception {
        // A plain GET; an HTTP error status makes getInputStream throw, and decodeStream gives
        // null for bytes that are not an image.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverImageAndAvatarGoUpThroughFileUploads() throws Exception {
        // Every ACTION_GET_CONTENT in this test gets the 1200 by 900 photo back.
        mApp.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(photo(1200, 900))));
        FeedFragment feed = launchFeed();
        MainActivity main = (MainActivity) feed.getActivity();
        ListView list = list(feed);

        // The first view with id image in the list is tapped to start the cover upload.
        list.findViewById(R.id.image).performClick();
        choosePhoto(main);
        // The cover goes into the upload queue as one row, and the queue is empty again once the
        // sync adapter has run.
        mApp.waitFor("the cover queued for upload", () -> queuedUploads() == 1);
        runFileUploadSync();
        assertEquals(0, queuedUploads());
        // Polled until the session's current group reports a cover URL.
        String cover = mApp.waitFor("the hub's new cover", () -> Accounts.session().getCurrentGroup().getCoverImageUrl());
        assertTrue(cover, cover.startsWith("https://hub-data.s3.amazonaws.com/images/cover/" + mHub.getId()));
        Bitmap uploaded = download(cover);
        assertEquals(640, uploaded.getWidth());
        // 640 by 272 from a 1200 by 900 source: a different shape, so the cover was not only
        // scaled.
        assertEquals(272, uploaded.getHeight());

        // one's own avatar on one's own card
        Accounts.session().getCurrentGroup().createPost("Hello from Ann");
        mApp.waitFor("Ann's card", () -> cardTypes(list).size() == 1);
        // A row's child index is its adapter position minus the first visible position; Ann's card
        // sits at the position just after the headers.
        View row = mApp.waitFor("Ann's card shown", () -> list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()));
        row.findViewById(R.id.avatar).performClick();
        choosePhoto(main);
        // The avatar must be queued as one upload, the cover's row having already been removed.
        mApp.waitFor("the avatar queued for upload", () -> queuedUploads() == 1);
        runFileUploadSync();
        String avatar = mApp.waitFor("the user's new avatar", () -> Accounts.session().getUser().getAvatarUrl());
        assertTrue(avatar, avatar.startsWith("https://hub-data.s3.amazonaws.com/images/avatar/" + mUserId));
        // The avatar comes back 96 pixels wide from the 1200-pixel photo.
        assertEquals(96, download(avatar).getWidth());
    }

    private static FeedCard card(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The first FeedCard whose title is exactly equal; null when there is none, which
            // keeps waitFor waiting.
            if (item instanceof FeedCard && title.equals(((FeedCard) item).title)) {
                return (FeedCard) item;
            }
        }
        return null;
    }

    /** The image at this URL once it is there (uploads finish in the background). */
    private Bitmap downloadWhenUploaded(String url) {
        // Any exception from download, such as the image not being there yet, becomes null so the
        // wait goes on.
        return mApp.waitFor("the upload of " + url, () -> {
            try {
                return download(url);
            } catch (Exception notYet) {
                return null;
            }
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPostsWithTextAndPhoto() throws Exception {
        mApp.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(photo(900, 1200))));
        ListView list = list(launchFeed());
        MainActivity main = mApp.top();

        // menu_add opens a new post on MainActivity and submits it on NewPostActivity.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        NewPostActivity empty = mApp.waitForScreen(NewPostActivity.class);
        // Submitting with no text must set the empty-text error on the field.
        shadowOf(empty).clickMenuItem(R.id.menu_add);
        EditText text = (EditText) empty.findViewById(R.id.text);
        assertEquals(empty.getString(R.string.new_post_empty_text_error), String.valueOf(text.getError()));
        text.setText("Back by six");
        shadowOf(empty).clickMenuItem(R.id.menu_add);
        mApp.waitForScreen(MainActivity.class);
        FeedCard textCard = mApp.waitFor("the text post's card", () -> card(list, "Back by six"));
        assertEquals(mUserId, textCard.actorId);
        // A text-only post carries its author's id and no image URL.
        assertNull(textCard.imageUrl);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        NewPostActivity withPhoto = mApp.waitForScreen(NewPostActivity.class);
        shadowOf(withPhoto).clickMenuItem(R.id.menu_photo);
        PickerDialogFragment picker = mApp.waitFor("the picker", () -> (PickerDialogFragment)
                withPhoto.getSupportFragmentManager().findFragmentByTag(PickerDialogFragment.DIALOG_PICKER));
        ((ListView) picker.getDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // The preview must have a drawable before the text is set and the post is sent.
        mApp.waitFor("the photo's preview", () -> ((ImageView) withPhoto.findViewById(R.id.image)).getDrawable());
        ((EditText) withPhoto.findViewById(R.id.text)).setText("The view from the top");
        shadowOf(withPhoto).clickMenuItem(R.id.menu_add);
        mApp.waitForScreen(MainActivity.class);
        FeedCard photoCard = mApp.waitFor("the photo post's card", () -> card(list, "The view from the top"));
        // The photo card already carries a post image URL; the file may finish uploading later,
        // hence downloadWhenUploaded.
        assertTrue(photoCard.imageUrl, photoCard.imageUrl.startsWith("https://s3.amazonaws.com/hub-data/images/post/"));
        // A 900 by 1200 source comes back 640 wide.
        assertEquals(640, downloadWhenUploaded(photoCard.imageUrl).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postDetailWithCommentsAndDelete() throws Exception {
        // A post with a line break and an image URL; the detail must show the text with the
        // newline kept.
        String postId = mBo.post("Dinner\nat eight", "https://s3.amazonaws.com/hub-data/images/post/dinner");
        mBo.comment(postId, "Note", "Count me in");
        mBo.push();
        mApp.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(photo(800, 800))));
        ListView feed = list(launchFeed());
        mApp.waitFor("the post's card", () -> cardTypes(feed).contains("Note"));
        int position = position(feed, "Note");
        feed.performItemClick(null, position, position);
        NoteDetailActivity detail = mApp.waitForScreen(NoteDetailActivity.class);

        assertEquals("Dinner\nat eight", ((TextView) detail.findViewById(R.id.text)).getText().toString());
        View photo = detail.findViewById(R.id.post_image);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(postId, mApp.waitForScreen(NoteImageView.class).getIntent().getStringExtra(Constants.ITEM_ID));
        mApp.back();

        ListView comments = (ListView) detail.findViewById(android.R.id.list);
        // The comments adapter counts two once Bo's comment is in, and one more for each comment
        // added after it.
        mApp.waitFor("Bo's comment", () -> comments.getAdapter().getCount() == 2);
        ((EditText) detail.findViewById(R.id.comment_text)).setText("See you there");
        Accounts.click(mApp, detail.findViewById(R.id.comment_send));
        mApp.waitFor("Ann's comment", () -> comments.getAdapter().getCount() == 3);
        assertEquals("See you there", ((Comment) comments.getAdapter().getItem(2)).getText());

        Accounts.click(mApp, detail.findViewById(R.id.comment_photo));
        PickerDialogFragment picker = mApp.waitFor("the picker", () -> (PickerDialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag(PickerDialogFragment.DIALOG_PICKER));
        ((ListView) picker.getDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // (comments made within the same second may come in either order)
        int at = mApp.waitFor("the image comment", () -> {
            for (int i = 0; i < comments.getAdapter().getCount(); i++) {
                Object item = comments.getAdapter().getItem(i);
                if (item instanceof Comment && "image/jpeg".equals(((Comment) item).getMimeType())) {
                    return i;
                }
            }
            return null;
        });
        // The image comment is found by its image/jpeg type rather than by position; the list then
        // holds four rows.
        Comment image = (Comment) comments.getAdapter().getItem(at);
        assertEquals(4, comments.getAdapter().getCount());
        // The image comment's text is its picture's URL, so it is downloaded to check the width.
        assertEquals(640, downloadWhenUploaded(image.getText()).getWidth());
        // The lambda returns null until the row at that position has been laid out as a child.
        View row = mApp.waitFor("the image comment shown", () -> comments.getChildAt(at - comments.getFirstVisiblePosition()));
        row.findViewById(R.id.image).performClick();
        assertEquals(image.getText(), mApp.waitForScreen(CommentImageView.class).getIntent().getStringExtra("imageUrl"));
        mApp.back();

        // opened again, the uploaded picture shows, and stays when another comment reloads the list
        mApp.back();
        // The post's position is looked up again, since the list may have changed while the detail
        // was open.
        feed.performItemClick(null, position(feed, "Note"), position(feed, "Note"));
        NoteDetailActivity again = mApp.waitForScreen(NoteDetailActivity.class);
        ListView list = (ListView) again.findViewById(android.R.id.list);
        // The ImageView kept here is checked again after the reload below.
        ImageView picture = mApp.waitFor("the picture", () -> picture(list));
        ((EditText) again.findViewById(R.id.comment_text)).setText("Looks good");
        Accounts.click(mApp, again.findViewById(R.id.comment_send));
        // A fifth row after Looks good; the drawable is read only once no layout is pending, and
        // that same ImageView must still hold a picture.
        mApp.waitFor("the picture after the reload", () -> list.getAdapter().getCount() == 5
                && !list.isLayoutRequested() ? picture.getDrawable() : null);

        // Bo wrote the post, Ann made the hub: she may delete it
        Menu menu = new RoboMenu(again);
        again.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.menu_delete));
        // Confirming delete returns to MainActivity, and the post's document stays with isDeleted
        // set to true.
        shadowOf(again).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.waitForScreen(MainActivity.class);
        assertEquals(Boolean.TRUE, Accounts.session().getCurrentGroup().getDocument(postId).getProperty("isDeleted"));
    }

    /** The image comment's picture, once it shows. */
    private static ImageView picture(ListView comments) {
        // Only rows currently laid out are checked; the first image view with a drawable is
        // returned, or null.
        for (int i = 0; i < comments.getChildCount(); i++) {
            ImageView image = (ImageView) comments.getChildAt(i).findViewById(R.id.image);
            if (image != null && image.getDrawable() != null) {
                return image;
            }
        }
        return null;
    }

    @Test
    public void feedFillsInWhenTheHubsDatabaseArrives() throws Exception {
        mBo.post("Welcome, Ann", null);
        mBo.push();
        // signed in, the hub's database not pulled yet
        Accounts.application().setGroupIds(Collections.singletonList(mHub.getId()));
        AccountManager.get(Accounts.application()).addAccountExplicitly(
                new Account(mUserId, BuildConfig.ACCOUNT_TYPE), Accounts.PASSWORD, null);
        Accounts.session().loadAccount();
        FeedFragment feed = openFeed();
        ListView list = list(feed);
        // No cards, and the empty-feed background stays hidden while the data is missing.
        assertEquals(0, cardTypes(list).size());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.empty_feed_bg).getVisibility());

        // seedDatabase with the user's id, password and hub list brings the data; the feed and the
        // title must then update without reopening.
        Accounts.session().seedDatabase(mUserId, Accounts.PASSWORD, Collections.singletonList(mHub.getId()));
        mApp.waitFor("the post's card", () -> card(list, "Welcome, Ann"));
        mApp.waitFor("the hub's name", () -> "Lees".equals(String.valueOf(((MainActivity) feed.getActivity()).getSupportActionBar().getTitle())));
    }

    /** Opens the post's detail screen and returns the menu it offers. */
    private Menu detailMenu(String postId) {
        // The detail screen is started with the post id, its options menu is built into a
        // RoboMenu, and then the test goes back; the returned menu is read after the screen is
        // left.
        NoteDetailActivity detail = (NoteDetailActivity) mApp.start(
                new Intent(Accounts.application(), NoteDetailActivity.class).putExtra(Constants.ITEM_ID, postId));
        Menu menu = new RoboMenu(detail);
        detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mApp.back();
        return menu;
    }

    @Test
    public void onlyThePostsOrTheHubsCreatorMayDelete() throws Exception {
        OtherMember cy = new OtherMember("Cy Ray");
        // Cy creates Rays, so Cy is its creator; Ann joins by invitation and posts there herself.
        Group rays = Accounts.createHub(cy.id, "Rays");
        cy.use(rays);
        Accounts.invite(cy.id, rays, mEmail);
        // Accepting for Ann's user id puts her in Rays before she signs in to it.
        OtherMember.acceptInvitations(mUserId);
        String cysPost = cy.post("Cy's news", null);
        cy.push();
        Accounts.signIn(mApp, mUserId, Collections.singletonList(rays.getId()));
        String annsPost = Accounts.session().getCurrentGroup().createPost("Ann's news", null).id;

        // On Cy's post in Cy's hub, Ann is neither the author nor the hub's creator, so there is
        // no delete item; on her own post there is one.
        assertNull(detailMenu(cysPost).findItem(R.id.menu_delete));
        assertNotNull(detailMenu(annsPost).findItem(R.id.menu_delete));
    }

    @Test
    public void detailOfAPostNotYetPulledClosesAgain() throws Exception {
        // Bo's post, not pushed yet, so not on Ann's device
        String postId = mBo.post("On its way", null);
        launchFeed();
        mApp.start(new Intent(Accounts.application(), NoteDetailActivity.class).putExtra(Constants.ITEM_ID, postId));
        // The post has not reached Ann's device, so the detail screen closes and MainActivity is
        // on top again.
        mApp.waitForScreen(MainActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageCommentLeftPendingUploadsWhenTheServiceIsRestarted() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        // as the killed service left it: the picture's file, its path among the pending uploads
        File picture = new File(Accounts.application().getFilesDir(), UUID.randomUUID() + ".jpg");
        // The random name is what the expected upload URL ends with.
        Files.copy(photo(640, 640).toPath(), picture.toPath());
        // The chat service's pending set, under this preference key, holds absolute paths.
        Accounts.application().getPreferences().edit().putStringSet("ChatImageUploadService.pendingUploads",
                Collections.singleton(picture.getAbsolutePath())).commit();
        // the system restarts the sticky service without an intent
        ServiceController<ChatImageUploadService> restarted = Robolectric.buildService(ChatImageUploadService.class).create();
        // onStartCommand with a null intent, as for a restarted sticky service; the file must
        // still go up.
        restarted.get().onStartCommand(null, 0, 1);
        assertEquals(640, downloadWhenUploaded("https://s3.amazonaws.com/hub-data/images/chat/" + picture.getName()).getWidth());
        // destroy ends the service's lifecycle before the next test.
        restarted.destroy();
    }

    private static int failedUploads(String service) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(service)) {
            // Exact message match, counted only among log entries tagged with the service's name.
            if (item.msg.equals("Photo upload failed")) {
                count++;
            }
        }
        return count;
    }

    /** Receivers registered for connectivity changes. */
    private static int connectivityReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(Accounts.application()).getRegisteredReceivers()) {
            // Counts every registered receiver whose filter includes CONNECTIVITY_ACTION, whoever
            // registered it.
            if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                count++;
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadsThatFailWhileOnlineWaitForTheNetworksNextChange() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        HubApplication app = Accounts.application();
        // as on a device, the system's connectivity broadcast is sticky: online
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // a post's photo and an image comment's picture are pending, and neither can be read
        File post = new File(app.getFilesDir(), UUID.randomUUID() + ".jpg");
        File comment = new File(app.getFilesDir(), UUID.randomUUID() + ".jpg");
        // Directories under .jpg names, so the paths exist; both mkdir calls must succeed.
        assertTrue(post.mkdir() && comment.mkdir());
        // photosToUpload holds a name relative to the files directory, while the chat service's
        // set holds an absolute path.
        app.getPreferences().edit().putStringSet("photosToUpload", Collections.singleton(post.getName()))
                .putStringSet("ChatImageUploadService.pendingUploads", Collections.singleton(comment.getAbsolutePath())).commit();
        app.startService(new Intent(app, PhotoPostUploadService.class));
        app.startService(new Intent(app, ChatImageUploadService.class));
        // Two receivers, one for each service once its attempt has failed.
        mApp.waitFor("both services waiting for the network", () -> connectivityReceivers() == 2);
        // a second on, each upload has been tried once, not again at once
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            mApp.idle();
        }
        assertEquals(1, failedUploads("PhotoPostUploadService"));
        assertEquals(1, failedUploads("ChatImageUploadService"));

        // readable by the time the network next changes, both go up
        assertTrue(post.delete() && comment.delete());
        Files.copy(photo(640, 640).toPath(), post.toPath());
        Files.copy(photo(640, 640).toPath(), comment.toPath());
        // A new sticky connectivity broadcast is the network change that must start both uploads
        // again.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(640, downloadWhenUploaded("https://s3.amazonaws.com/hub-data/images/post/" + post.getName()).getWidth());
        assertEquals(640, downloadWhenUploaded("https://s3.amazonaws.com/hub-data/images/chat/" + comment.getName()).getWidth());
    }
}
