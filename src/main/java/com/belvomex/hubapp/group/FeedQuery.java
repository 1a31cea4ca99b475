/*
 * Builds the group activity feed as a list of at most a given number of cards. It reads activity
 * rows newest first from the feed view and looks up each activity's associated object. Runs of
 * consecutive rows that add tasks or comments to the same object are folded into one card instead
 * of each getting its own. For that, query keeps the card being built in a local and only commits
 * it when a row cannot be merged. Rows hidden for the current user, lacking an associated object
 * id, or pointing at a missing document yield no card.
 */
package com.belvomex.hubapp.group;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.belvomex.hubapp.group.FeedCard.Comment;
import com.belvomex.hubapp.group.FeedCard.Task;
import com.belvomex.hubapp.helper.DateHelper;
import com.belvomex.hubapp.util.DocUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FeedQuery extends ViewQuery<List<FeedCard>> {
    private static final String TAG = "FeedQuery";
    /**
     * Formats start dates of timed events in the device's default time zone.
     */
    private final SimpleDateFormat mDateFormat =
            new SimpleDateFormat("EEEE MMM d, h:mm a", Locale.getDefault());
    /**
     * Formats start dates of all-day events; the constructor sets it to UTC so the printed day is
     * the stored UTC day, not shifted by the device's zone.
     */
    private final SimpleDateFormat mAllDayDateFormat =
            new SimpleDateFormat("EEEE MMM d", Locale.getDefault());
    private final Context mContext;
    private final String mCurrentUserId;
    /**
     * Upper bound on the number of cards query returns.
     */
    private final int mCount;

    public FeedQuery(Context context, Database db, String currentUserId, int count) {
        // Passes the feed view's name, mapper and version, with no reducer.
        super(db, FeedView.NAME, FeedView.MAPPER, null, FeedView.VERSION);
        mAllDayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mContext = context;
        mCurrentUserId = currentUserId;
        mCount = count;
    }

    /**
     * Runs the feed view descending, so the newest activity comes first, with prefetch so each row
     * carries its document properties. prevCard holds the open card: a row that can merge into it
     * is prepended to its list, otherwise the open card is committed and a new one is started.
     * Example with a limit of 2: after A is committed and B is started, rows that merge into B are
     * still folded in, and the row that would start a third card commits B and triggers the break.
     */
    @Override
    protected List<FeedCard> query() throws Exception {
        List<FeedCard> cards = new ArrayList<FeedCard>(mCount);

        Query query = getDb().getExistingView(getViewName()).createQuery();
        query.setDescending(true);
        query.setPrefetch(true);

        FeedCard prevCard = null;
        for (QueryRow row : query.run()) {
            if (shouldCombineTaskActivities(prevCard, row)) {
                Map<String, Object> detailDict = (Map<String, Object>) row.getDocumentProperties().get("detailDict");
                Task task = new Task();
                task.id = DocUtils.getString(detailDict, "_id");
                task.name = DocUtils.getString(detailDict, "name");
                // Rows arrive newest first, so each older task goes to the front; rows at 10:05,
                // 10:03 and 10:01 leave the tasks in 10:01, 10:03, 10:05 order.
                prevCard.tasks.add(0, task);
            } else if (shouldCombineCommentActivities(prevCard, row)) {
                Map<String, Object> commentProps = (Map<String, Object>) row.getDocumentProperties().get("comment");
                Comment comment = new Comment();
                comment.userId = getActorId(commentProps);
                comment.message = DocUtils.getString(commentProps, "text");
                // Front insertion keeps comments oldest first; getComments always builds a new
                // ArrayList, so prevCard.comments accepts the insert.
                prevCard.comments.add(0, comment);
            } else {
                // A null from getCardForRow leaves prevCard null, so the skipped row is dropped
                // and no later row can merge into it.
                if (prevCard != null) {
                    cards.add(prevCard);
                    prevCard = null;
                }

                // Stops reading once the limit is reached; the row that got here is not turned
                // into a card.
                if (cards.size() >= mCount) {
                    break;
                }

                prevCard = getCardForRow(row);
            }
        }

        // Commits the last open card when the rows run out before the limit is hit.
        if (prevCard != null) {
            cards.add(prevCard);
        }

        return cards;
    }

    /**
     * Returns null when the current user is listed in hideForUsers, when there is no
     * associatedObjectId, or when that document no longer exists. Otherwise it fills a card from
     * the activity properties and reads isDeleted, event dates and attachments from the associated
     * object.
     */
    private FeedCard getCardForRow(QueryRow row) {
        Map<String, Object> props = row.getDocumentProperties();

        List<?> hideForUsers = DocUtils.getList(props, "hideForUsers");
        if (hideForUsers != null && hideForUsers.contains(mCurrentUserId)) {
            return null;
        }

        String objectId = DocUtils.getString(props, "associatedObjectId", null);
        if (TextUtils.isEmpty(objectId)) {
            return null;
        }

        Document object = getDb().getExistingDocument(objectId);
        if (object == null) {
            return null;
        }

        FeedCard card = new FeedCard();
        card.activityId = row.getDocumentId();
        card.groupId = DocUtils.getString(props, "groupId", null);
        card.actorId = getActorId(props);
        card.objectId = objectId;
        card.objectIsDeleted =
                DocUtils.getBoolean(object.getProperties(), "isDeleted", false);
        card.type = DocUtils.getString(props, "associatedObjectType", null);
        card.action = DocUtils.getString(props, "action", null);
        card.timestamp = getTimestamp(props);
        card.title = DocUtils.getString(props, "title", null);
        card.description = getDescription(props, card.type, object);
        card.imageUrl = getImageUrl(card.type, object);
        card.comments = getComments(props);
        card.tasks = getTasks(props);

        return card;
    }

    /**
     * Prefers updatedBy and falls back to createdBy, so the last editor is shown; gives null when
     * both are absent.
     */
    private String getActorId(Map<String, Object> props) {
        String updatedBy = DocUtils.getString(props, "updatedBy", null);
        if (updatedBy == null) {
            updatedBy = DocUtils.getString(props, "createdBy", null);
        }
        return updatedBy;
    }

    /**
     * Uses updatedAt, or createdAt when updatedAt is missing or does not parse, and turns it into
     * relative text; returns null when neither parses.
     */
    private String getTimestamp(Map<String, Object> props) {
        String timeAgo = null;

        Date date = DocUtils.parseDateStringOrNull(DocUtils.getString(props, "updatedAt", null));
        if (date == null) {
            date = DocUtils.parseDateStringOrNull(DocUtils.getString(props, "createdAt", null));
        }

        if (date != null) {
            timeAgo = DateHelper.timeAgo(mContext, date);
        }

        return timeAgo;
    }

    /**
     * An Event with no related comments shows its start date in place of the activity's detail
     * text; any other type, or an Event that has comments, uses detail.
     */
    private String getDescription(Map<String, Object> props, String type, Document object) {
        String description;

        List<?> comments = DocUtils.getList(props, "relatedComments");
        if (TextUtils.equals(type, "Event") && (comments == null || comments.isEmpty())) {
            Map<String, Object> doc = object.getProperties();
            boolean allDay = DocUtils.getBoolean(doc, "allDay", false);

            Date startDate = null;
            // All-day events prefer allDayStartDate but fall back to startDate when it is absent;
            // the allDay flag still picks the UTC day-only format.
            if (allDay) {
                startDate = DocUtils.getDate(doc, "allDayStartDate");
            }
            if (startDate == null) {
                startDate = DocUtils.getDate(doc, "startDate");
            }

            description = formatDetailDate(startDate, allDay);
        } else {
            description = DocUtils.getString(props, "detail", null);
        }

        return description;
    }

    /**
     * Null for a missing date, the day-only format for all-day events, the day-and-time format
     * otherwise.
     */
    private String formatDetailDate(Date startDate, boolean allDay) {
        return startDate == null
                ? null
                : allDay
                ? mAllDayDateFormat.format(startDate)
                : mDateFormat.format(startDate);
    }

    /**
     * Only Note objects get an image: the first attachment, when it is a string; an empty list, a
     * non-string first element or any other type gives null.
     */
    private String getImageUrl(String type, Document object) {
        String imageUrl = null;

        if (TextUtils.equals(type, "Note")) {
            List<?> attachments = DocUtils.getList(object.getProperties(), "attachments");
            if (attachments != null && !attachments.isEmpty()) {
                if (attachments.get(0) instanceof String) {
                    imageUrl = (String) attachments.get(0);
                }
            }
        }

        return imageUrl;
    }

    /**
     * An activity with a single comment property yields one comment; otherwise up to the first two
     * relatedComments become comments. Example: five related comments give two, and an entry that
     * is not a map or throws ClassCastException is skipped, so fewer may come back. The result is
     * always a new modifiable list.
     */
    private List<Comment> getComments(Map<String, Object> props) {
        List<Comment> comments;

        if (props.containsKey("comment")) {
            Map<String, Object> map = (Map<String, Object>) props.get("comment");
            Comment comment = new Comment();
            comment.userId = getActorId(map);
            comment.message = DocUtils.getString(map, "text", null);
            // A missing mimeType falls back to the empty string, giving isImage false.
            comment.isImage = DocUtils.getString(map, "mimeType", "").startsWith("image/");
            comments = new ArrayList<Comment>();
            comments.add(comment);
        } else {
            List<?> commentMaps = DocUtils.getList(props, "relatedComments");
            if (commentMaps != null && !commentMaps.isEmpty()) {
                int count = Math.min(2, commentMaps.size());
                comments = new ArrayList<Comment>(count);

                for (int i = 0; i < count; i++) {
                    if (commentMaps.get(i) instanceof Map) {
                        try {
                            Map<String, Object> map = (Map<String, Object>) commentMaps.get(i);
                            Comment comment = new Comment();
                            comment.userId = getActorId(map);
                            comment.message = DocUtils.getString(map, "text", null);
                            comment.isImage = DocUtils.getString(map, "mimeType", "").startsWith("image/");
                            comments.add(comment);
                        } catch (ClassCastException e) {
                            if (Log.isLoggable(TAG, Log.WARN)) {
                                Log.w(TAG, "activity had unparseable comment", e);
                            }
                        }
                    }
                }
            } else {
                comments = new ArrayList<Comment>();
            }
        }

        return comments;
    }

    /**
     * Activities with a detailDict produce a one-task list; others get the immutable empty list,
     * which shouldCombineTaskActivities never extends because it requires a non-empty list.
     */
    private List<Task> getTasks(Map<String, Object> props) {
        List<Task> tasks;

        if (!props.containsKey("detailDict")) {
            tasks = Collections.emptyList();
        } else {
            Map<String, Object> detailDict = (Map<String, Object>) props.get("detailDict");
            Task task = new Task();
            task.id = DocUtils.getString(detailDict, "_id");
            task.name = DocUtils.getString(detailDict, "name");
            tasks = new ArrayList<Task>();
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * Merges only when the row concerns the same object, the card and the row share the same
     * action and it is CREATED_TASKS or COMPLETED_TASKS, the same actor did it, and the row
     * carries a detailDict. The non-empty check keeps add away from the immutable empty list.
     */
    private boolean shouldCombineTaskActivities(FeedCard prevCard, QueryRow row) {
        boolean combine = false;

        if (prevCard != null) {
            Map<String, Object> props = row.getDocumentProperties();

            if (TextUtils.equals(prevCard.objectId, DocUtils.getString(props, "associatedObjectId"))
                    && (TextUtils.equals(prevCard.action, "CREATED_TASKS")
                    || TextUtils.equals(prevCard.action, "COMPLETED_TASKS"))
                    && TextUtils.equals(prevCard.action, DocUtils.getString(props, "action"))
                    && TextUtils.equals(prevCard.actorId, getActorId(props))
                    && !prevCard.tasks.isEmpty()
                    && props.containsKey("detailDict")) {
                combine = true;
            }
        }

        return combine;
    }

    /**
     * Merges a DISCUSSED row that carries a comment into an open DISCUSSED card for the same
     * object; unlike the task case the actor need not match, so comments from several people
     * collect on one card.
     */
    private boolean shouldCombineCommentActivities(FeedCard prevCard, QueryRow row) {
        boolean combine = false;

        if (prevCard != null) {
            Map<String, Object> props = row.getDocumentProperties();

            if (TextUtils.equals(prevCard.objectId, DocUtils.getString(props, "associatedObjectId"))
                    && TextUtils.equals(prevCard.action, "DISCUSSED")
                    && TextUtils.equals(prevCard.action, DocUtils.getString(props, "action"))
                    && props.containsKey("comment")) {
                combine = true;
            }
        }

        return combine;
    }
}
