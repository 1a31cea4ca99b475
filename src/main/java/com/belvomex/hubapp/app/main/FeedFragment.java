/*
 * Shows the current group's feed as a list with a cover-image header and a load-more footer, and
 * opens a detail or list screen when a card is tapped. Three loaders run side by side. One loads
 * the feed cards, and its limit grows by one page whenever the user scrolls near the end. One
 * loads the group members for the adapter, and one loads the unread chat count shown as a badge on
 * the chat menu item. Between onResume and onPause the fragment observes the session and the
 * current group. A group switch resets paging and refreshes the action bar title, the member count
 * and the cover image.
 */
package com.belvomex.hubapp.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.NewPostActivity;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.app.common.GroupMembersLoader;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.calendar.Event;
import com.belvomex.hubapp.calendar.EventDetailActivity;
import com.belvomex.hubapp.calendar.HubCalendar;
import com.belvomex.hubapp.fragment.BaseFragment;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.InstanceTime;
import com.belvomex.hubapp.shared.SharedCalendarHelper;
import com.belvomex.hubapp.task.TaskListActivity;
import com.belvomex.hubapp.tracking.EventTracker;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DocUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;

/**
 * Displays the user's feed.
 */
public class FeedFragment extends BaseFragment implements Observer, FeedAdapter.Listener {
    private static final String TAG = "FeedFragment";

    /**
     * Loader ids only need to be distinct within this fragment's LoaderManager.
     */
    private static final int FEED_LOADER_ID = 20;
    private static final int GROUP_MEMBER_LOADER_ID = 21;
    private static final int CHAT_LOADER_ID = 22;

    /**
     * Used both as the initial card limit and as the step added on each load-more.
     */
    public static final int CARD_PAGE_SIZE = 20;

    /**
     * A load-more starts once at most this many rows remain after the last visible one; header and
     * footer rows are counted.
     */
    private static final int LOAD_MORE_THRESHOLD = 3;

    @Inject Session mSession;
    @Inject EventTracker mEventTracker;
    @Inject ImageLoader mImageLoader;
    @Inject SharedPreferences mPreferences;
    @Inject Manager mDbManager;
    private FeedAdapter mAdapter;
    private Group mCurrentGroup;
    private HubApplication mApp;
    private NetworkImageView mCoverImage;
    private View mEmptyFeedBg;
    private View mLoadMoreView;
    private ListView mList;
    /**
     * Read only when the feed loader is created, so a new value takes effect on restartLoader; a
     * group switch resets it to one page.
     */
    private int mLoadCardCount = CARD_PAGE_SIZE;
    private DialogFragment mDialogFragment;
    /**
     * Size of the previous feed result, compared with the next one to decide whether the last
     * expansion brought new cards.
     */
    private int mLastCardTotal;
    private MenuItem mChatMenuItem;
    /**
     * Latest unread chat count from the chat loader, zero when the loader returned null.
     */
    private int mNewChatCount;
    private final FeedLoaderCallbacks mFeedLoaderCallbacks = new FeedLoaderCallbacks();
    private final GroupMemberLoaderCallbacks mGroupMemberLoaderCallbacks =
            new GroupMemberLoaderCallbacks();
    private final ChatLoaderCallbacks mChatLoaderCallbacks = new ChatLoaderCallbacks();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (HubApplication) activity.getApplication();
        // Injection runs here, before onCreate and onCreateView, because every later lifecycle
        // step reads the injected fields.
        mApp.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "on create");
        // Without this flag onCreateOptionsMenu is never called, and the add, chat and badge items
        // are never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "oncreateview()");
        View view = inflater.inflate(R.layout.feed, container, false);

        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setDivider(null);
        mList.setDividerHeight(0);
        
        View header;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Example: on a screen 1080 px wide the cover is (int) 399.6 = 399 px tall; with density 3
        // the empty-feed padding is 399 + 48 = 447 px.
        int coverImageHeight = (int) (width * 0.37);
        int emptyFeedPadding = (int) (coverImageHeight + (16 * displayMetrics.density));
        mEmptyFeedBg = view.findViewById(R.id.empty_feed_bg);
        mEmptyFeedBg.setVisibility(View.GONE);
        // The top padding pushes the empty-feed background below the cover area, plus 16dp.
        mEmptyFeedBg.setPadding(0, emptyFeedPadding, 0, 0);

        //add image header
        header = inflater.inflate(R.layout.list_item_cover, mList, false);
        mCoverImage = (NetworkImageView) header.findViewById(R.id.image);
        final ViewGroup.LayoutParams coverLayoutParams = mCoverImage.getLayoutParams();
        coverLayoutParams.height = coverImageHeight;
        mCoverImage.setLayoutParams(coverLayoutParams);
        mCoverImage.setDefaultImageResId(R.drawable.cover_image_default);
        // The header carries null data and is not selectable, so an adapter lookup at its position
        // yields null and the click handlers ignore it.
        mList.addHeaderView(header, null, false);

        mLoadMoreView = inflater.inflate(R.layout.feed_load_more, mList, false);
        mLoadMoreView.setVisibility(View.GONE);
        // Added with no data object, so the footer position also maps to a null item.
        mList.addFooterView(mLoadMoreView);

        mCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventTracker.trackCoverImagePressed();
                mDialogFragment = new PickerDialogFragment();
                Bundle b = new Bundle();
                b.putInt("action", Constants.COVER_IMAGE_REQUEST);
                // Cover crops are 640 by 272; avatar crops in onAvatarChangeRequested are 96 by
                // 96.
                b.putInt("cropWidth", 640);
                b.putInt("cropHeight", 272);
                mDialogFragment.setArguments(b);
                mDialogFragment.show(getActivity().getSupportFragmentManager(), "picker");
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list wraps the adapter to account for the header and footer, so this
                // position maps straight to a card or to null for those rows.
                final FeedCard card = (FeedCard) parent.getAdapter().getItem(position);
                if (card != null) {
                    mEventTracker.trackFeedCardTapped();
                    // TextUtils.equals tolerates a null type. Cards of any other type are still
                    // tracked as tapped but open nothing.
                    if (TextUtils.equals(card.type, "Note")) {
                        Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                        intent.putExtra("com.belvomex.hub.item.Id", card.objectId);
                        intent.putExtra("com.belvomex.hub.item.ParentId", card.objectId);
                        intent.putExtra("com.belvomex.hub.item.Type", card.type);
                        startActivity(intent);
                    } else if (TextUtils.equals(card.type, "TaskGroup") && !card.objectIsDeleted) {
                        Intent intent = new Intent(getActivity(), TaskListActivity.class);
                        intent.putExtra("taskGroupId", card.objectId);
                        intent.putExtra("groupId", card.groupId);
                        startActivity(intent);
                    } else if (TextUtils.equals(card.type, "Task")) {
                        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                        intent.putExtra("com.belvomex.hub.item.Id", card.objectId);
                        intent.putExtra("com.belvomex.hub.item.Type", card.type);
                        startActivity(intent);
                    } else if (TextUtils.equals(card.type, "Event")) {
                        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                        intent.putExtra("com.belvomex.hub.item.Id", card.objectId);
                        intent.putExtra("com.belvomex.hub.item.Type", card.type);
                        HubCalendar cal = mApp.getCalendar(card.groupId);
                        Event e = cal.getEvent(card.objectId);
                        // Only recurring events get an instanceStart extra; a missing event or one
                        // without a rule opens with just its id and type.
                        if (e != null && !TextUtils.isEmpty(e.getRRule())) {
                            EventRecurrence eventRecurrence = new EventRecurrence();

                            try {
                                eventRecurrence.parse(e.getRRule());
                            } catch (EventRecurrence.InvalidFormatException iex) {
                                Log.e(TAG, "rrule " + e.getRRule() + " had invalid format", iex);
                                // A rule that fails to parse is logged, and the detail screen is
                                // not opened at all.
                                return;
                            }

                            Date eventRecurrenceEnd = null;

                            // Without an UNTIL part the recurrence end stays null.
                            if (!TextUtils.isEmpty(eventRecurrence.until)) {
                                eventRecurrenceEnd =
                                        SharedCalendarHelper.parseRRuleUntil(eventRecurrence.until);
                            }

                            Set<Long> exceptions = SharedCalendarHelper.parseExceptions(
                                    e.getExDate());
                            // The search window is the event's own start to end date, so this
                            // finds occurrences that begin within the first occurrence's span.
                            List<InstanceTime> instanceCandidates = SharedCalendarHelper.
                                    getInstances(
                                            e.getStartDate(),
                                            e.getEndDate(),
                                            e.getTimeZone(),
                                            eventRecurrence,
                                            eventRecurrenceEnd,
                                            exceptions,
                                            e.getStartDate(),
                                            e.getEndDate(),
                                            e.isAllDay());
                            // When candidates exist, the earliest in the list is used.
                            if (instanceCandidates.size() > 0) {
                                intent.putExtra("instanceStart",
                                        instanceCandidates.get(0).getStart().getTime());

                            } else {
                                // With no instance in that window, the next instance from the
                                // event's start date is used instead.
                                InstanceTime instance =
                                        SharedCalendarHelper.getNextInstance(
                                                e.getStartDate(),
                                                e.getEndDate(),
                                                e.getStartDate(),
                                                e.getTimeZone(),
                                                eventRecurrence,
                                                eventRecurrenceEnd,
                                                exceptions,
                                                e.isAllDay());
                                // If no instance is found either way, the screen opens without
                                // instanceStart.
                                if (instance != null) {
                                    intent.putExtra("instanceStart",
                                            instance.getStart().getTime());
                                }
                            }
                        }
                        startActivity(intent);
                    }
                }
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                FeedCard card = (FeedCard) parent.getAdapter().getItem(position);
                if (card == null) {
                    // Returning false leaves the press unconsumed for the header and footer rows.
                    return false;
                }
                maybeHideFeedCard(card);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Per-listener state: mLoading blocks repeated requests while one is pending, and
            // mLastTotal is the row count seen when the last request began.
            private boolean mLoading;
            private int mLastTotal;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                ListView list = (ListView) view;
                // Only the header and footer are present, meaning no cards.
                if (totalItemCount - list.getHeaderViewsCount() - list.getFooterViewsCount() <= 0) {
                    // reset so we can properly load more when new cards are pushed
                    mLastTotal = 0;
                    return;
                }

                // A changed row count means the last result has arrived, so another request is
                // allowed.
                if (totalItemCount != mLastTotal) {
                    mLoading = false;
                    mLastTotal = totalItemCount;
                }

                final int lastVisibleItem = firstVisibleItem + visibleItemCount;
                // Example: 20 cards plus header and footer give 22 rows; with 5 rows visible from
                // position 15 the last is 20, and 22 − 20 = 2 ≤ 3, so the limit goes from 20 to
                // 40. mLoading then stays true until the row count changes, so a result with no
                // new cards starts no further request from scrolling alone.
                if (!mLoading && (totalItemCount - lastVisibleItem) <= LOAD_MORE_THRESHOLD) {
                    mLoading = true;
                    mLoadCardCount += CARD_PAGE_SIZE;
                    // restartLoader drops the current feed loader and calls onCreateLoader again,
                    // which reads the enlarged mLoadCardCount.
                    getLoaderManager().restartLoader(FEED_LOADER_ID, null,
                            mFeedLoaderCallbacks);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before the loaders start, since every loader callback writes into
        // it.
        mAdapter = new FeedAdapter(getResources(), mSession, mImageLoader, this);
        mList.setAdapter(mAdapter);
        mCurrentGroup = mSession.getCurrentGroup();
        // initLoader reuses an existing loader with the same id and redelivers its last result, or
        // creates one through the callbacks.
        getLoaderManager().initLoader(FEED_LOADER_ID, null, mFeedLoaderCallbacks);
        getLoaderManager().initLoader(GROUP_MEMBER_LOADER_ID, null, mGroupMemberLoaderCallbacks);
        getLoaderManager().initLoader(CHAT_LOADER_ID, null, mChatLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurrentGroup = mSession.getCurrentGroup();
        // Paired with the removals in onPause, so notifications arrive only while the fragment is
        // resumed.
        mSession.addObserver(this);
        if (mCurrentGroup != null) {
            // Refreshed on resume because group changes made while paused were not observed.
            refreshGroupInfo();
            mCurrentGroup.addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(FEED_LOADER_ID);
        getLoaderManager().destroyLoader(GROUP_MEMBER_LOADER_ID);
        getLoaderManager().destroyLoader(CHAT_LOADER_ID);
    }

    private void refreshChatBadge() {
        // Does nothing until the menu has been created, and nothing while the chat item is hidden.
        if (mChatMenuItem == null || !mChatMenuItem.isVisible()) {
            return;
        }
        if (mNewChatCount > 0) {
            mChatMenuItem.setIcon(R.drawable.chat_bubble_badge);
        } else {
            mChatMenuItem.setIcon(R.drawable.chat_bubble);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCurrentGroup != null) {
            mCurrentGroup.deleteObserver(this);
        }
        mSession.deleteObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the items from being added twice when the menu is rebuilt.
        if (menu.size() > 0) menu.clear();
        inflater.inflate(R.menu.add_post, menu);
        // The add button is hidden once this stored date has passed; a missing or unparseable
        // value leaves it visible.
        final String hideDate = mPreferences.getString("hideNewNoteButtonAfterDate", null);
        if (!TextUtils.isEmpty(hideDate)) {
            Date result = DocUtils.parseDateStringOrNull(hideDate);
            if (result != null && (result.getTime() < System.currentTimeMillis())) {
                MenuItem mi = menu.findItem(R.id.menu_add);
                mi.setVisible(false);
            }
        }

        // Kept in a field so that refreshChatBadge and the chat loader can update its icon later.
        mChatMenuItem = menu.findItem(R.id.chat);
        final String hideChatDate = mPreferences.getString("hideChatButtonAfterDate", null);
        if (!TextUtils.isEmpty(hideChatDate)) {
            Date result = DocUtils.parseDateStringOrNull(hideChatDate);
            if (result != null && (result.getTime() < System.currentTimeMillis())) {
                mChatMenuItem.setVisible(false);
            }
        }
        refreshChatBadge();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_add:
                mEventTracker.trackAddPostPressed();
                Intent intent = new Intent(getActivity(), NewPostActivity.class);
                startActivity(intent);
                break;
            case R.id.chat:
                // The host activity must be a SlidingFragmentActivity, or this cast throws.
                SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
                slidingMenu.showSecondaryMenu();
                break;
            default:
                // Other items go to the superclass, and its answer decides whether the selection
                // counts as handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks the user to confirm hiding a feed card, then hides it from the current group.
     *
     * @param card the card we may want to hide
     */
    private void maybeHideFeedCard(final FeedCard card) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_activity_hide);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.button_hide, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The group is read again at confirm time, because the current group may have
                // changed while the dialog was open.
                Group group = mSession.getCurrentGroup();
                if (group == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "couldn't hide card: current group is null");
                    }
                } else {
                    group.hideFeedCard(card);
                }
            }
        });
        builder.show();
    }

    private void refreshGroupInfo() {
        if (mCurrentGroup != null) {
            getSherlockActivity().getSupportActionBar().setTitle(mCurrentGroup.getName());
            // The member count is passed twice: once to choose the plural form and once to fill
            // its placeholder.
            getSherlockActivity().getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.title_members,
                    mCurrentGroup.getMemberCount(),
                    mCurrentGroup.getMemberCount()));
            mCoverImage.setImageUrl(mCurrentGroup.getCoverImageUrl(), mImageLoader);
        }
    }

    @Override
    public void onAvatarChangeRequested() {
        mDialogFragment = new PickerDialogFragment();
        Bundle b = new Bundle();
        b.putInt("action", Constants.AVATAR_IMAGE_REQUEST);
        b.putInt("cropWidth", 96);
        b.putInt("cropHeight", 96);
        mDialogFragment.setArguments(b);
        mDialogFragment.show(getActivity().getSupportFragmentManager(), "picker");
    }


    @Override
    public void update(Observable observable, Object data) {
        if (observable == mSession) {
            Group group = mSession.getCurrentGroup();
            // Compared by reference, so a notification that keeps the same group object changes
            // nothing.
            if (mCurrentGroup != group) {
                if (mCurrentGroup != null) {
                    mCurrentGroup.deleteObserver(this);
                }
                if (group != null) {
                    // The observer moves to the new group, so only the current group's changes
                    // reach this fragment.
                    group.addObserver(this);
                }
                mCurrentGroup = group;
                // Paging restarts at one page, and mLastCardTotal is 0, so the first non-empty
                // result for the new group shows the footer.
                mLoadCardCount = CARD_PAGE_SIZE;
                mLastCardTotal = 0;
                refreshGroupInfo();
            }
        } else if (observable == mCurrentGroup) {
            // Only notifications whose type is "Group" refresh the header; every other change is
            // ignored here.
            if (data instanceof Group.ChangeNotification) {
                final String changedType =
                        ((Group.ChangeNotification) data).getType();
                if (TextUtils.equals(changedType, "Group")) {
                    refreshGroupInfo();
                }
            }
        }
    }

    private class FeedLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<FeedCard>> {
        public Loader<List<FeedCard>> onCreateLoader(int id, Bundle args) {
            // The current mLoadCardCount is fixed into the loader here, which is why paging
            // restarts the loader.
            return new FeedLoader(FeedFragment.this.getActivity(), mSession, mLoadCardCount);
        }

        public void onLoadFinished(Loader<List<FeedCard>> loader, List<FeedCard> data) {
            List<FeedCard> safeData;
            if (data == null) {
                // A null result is treated as an empty feed and shows the empty background.
                safeData = Collections.emptyList();
            } else {
                safeData = data;
            }
            mAdapter.setCards(safeData);
            // An identity check: only the exact LOADING_LIST instance counts as "still loading",
            // and then neither the background nor the footer is shown.
            if (safeData == FeedLoader.LOADING_LIST) {
                mEmptyFeedBg.setVisibility(View.GONE);
                mLoadMoreView.setVisibility(View.GONE);
            } else if (safeData.isEmpty()) {
                mEmptyFeedBg.setVisibility(View.VISIBLE);
                mLoadMoreView.setVisibility(View.GONE);
            } else {
                mEmptyFeedBg.setVisibility(View.GONE);
                // Example: a limit of 40 returning 27 cards after 20 shows the footer; a limit of
                // 60 returning 27 again matches the last size and hides it.
                if (mLastCardTotal == safeData.size()) {
                    mLoadMoreView.setVisibility(View.GONE);
                } else {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                }
            }
            // Recorded after every result, the loading placeholder included, so each check
            // compares against the delivery just before it.
            mLastCardTotal = safeData.size();
        }

        public void onLoaderReset(Loader<List<FeedCard>> loader) {
        }
    }

    private class GroupMemberLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<GroupMember>> {
        public Loader<List<GroupMember>> onCreateLoader(int id, Bundle args) {
            return new GroupMembersLoader(FeedFragment.this.getActivity(), mSession);
        }

        public void onLoadFinished(Loader<List<GroupMember>> loader, List<GroupMember> data) {
            List<GroupMember> safeData;
            if (data == null) {
                safeData = Collections.emptyList();
            } else {
                safeData = data;
            }
            // Null members become an empty list before the adapter receives them.
            mAdapter.setGroupMembers(safeData);
        }

        public void onLoaderReset(Loader<List<GroupMember>> loader) {
        }
    }

    private class ChatLoaderCallbacks implements LoaderManager.LoaderCallbacks<Integer> {
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            Database db = null;
            if ("Hub".equals("Workbase")) {
                try {
                    db = mDbManager.openDatabase("sync_gateway", DbUtils.DEFAULT_GET_DB_OPTIONS);
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "failed to get database sync_gateway", e);
                }
            }
            // The session must hold a user here, since its id is read without a null check.
            return new ChatBadgeLoader(getActivity(), db, mSession.getUser().getId());
        }

        public void onLoadFinished(Loader<Integer> loader, Integer data) {
            // The count is stored only after the options menu exists, and null counts as zero.
            if (mChatMenuItem != null) {
                if (data != null) {
                    mNewChatCount = data;
                } else {
                    mNewChatCount = 0;
                }
                refreshChatBadge();
            }
        }

        public void onLoaderReset(Loader<Integer> loader) {
        }
    }
}
