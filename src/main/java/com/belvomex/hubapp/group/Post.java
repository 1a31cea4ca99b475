/*
 * Holds a group post and moves it to and from a document whose type is "Note". setRawText splits
 * typed text into a title and a body. create() writes a new document from the fields and records
 * the new id. fromDocument() builds a Post from a stored document.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Post {

    public String id;

    public String groupId;

    private String mTitle;

    private String mBody;

    public String photoUrl;

    public String createdBy;

    /**
     * The first line becomes the title and the rest becomes the body, and both are trimmed: " Hi
     * \n there \n" gives the title "Hi" and the body "there".
     */
    public void setRawText(String rawText) {
        String title;
        String body;
        int i = rawText.indexOf('\n');
        if (i >= 0) {
            title = rawText.substring(0, i);
        } else {
            title = rawText;
        }
        mTitle = title.trim();
        // i + 1 skips the newline itself, and text without a newline leaves the body as an empty
        // string.
        mBody = (i >= 0 ? rawText.substring(i + 1, rawText.length()) : "").trim();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * groupId and createdBy should be set, and setRawText called, before this, because every field
     * is written as it stands.
     */
    public void create(Database db) throws CouchbaseLiteException {
        Document document = db.createDocument();
        UnsavedRevision revision = document.createRevision();
        Map<String, Object> dprops = revision.getProperties();
        dprops.put("type", "Note");
        dprops.put("groupId", groupId);
        dprops.put("title", mTitle);
        dprops.put("body", mBody);
        // The creator starts as the only subscribed user.
        dprops.put("subscribedUserIds", Arrays.asList(createdBy));
        dprops.put("createdBy", createdBy);
        dprops.put("createdAt", DocUtils.nowDateString());
        dprops.put("updatedBy", createdBy);
        dprops.put("updatedAt", DocUtils.nowDateString());
        // The attachments key is left out entirely when there is no photo, and fromDocument then
        // leaves photoUrl null.
        if (!TextUtils.isEmpty(photoUrl)) {
            dprops.put("attachments", Arrays.asList(photoUrl));
        }
        revision.save();
        // The id is assigned only after the save succeeds, so a failed save leaves it unchanged.
        id = document.getId();
    }

    public static Post fromDocument(Document document) {
        Post item = new Post();
        item.id = document.getId();
        item.groupId = DocUtils.getString(document.getProperties(), "groupId", null);
        item.mTitle = DocUtils.getString(document.getProperties(), "title", "");
        item.mBody = DocUtils.getString(document.getProperties(), "body", "");
        item.createdBy = DocUtils.getString(document.getProperties(), "createdBy", null);
        List<?> attachments = DocUtils.getList(document.getProperties(), "attachments");
        // Only the first attachment is used, and only if it is a String.
        if (attachments != null && !attachments.isEmpty() && attachments.get(0) instanceof String) {
            item.photoUrl = (String) attachments.get(0);
        }
        return item;
    }
}
