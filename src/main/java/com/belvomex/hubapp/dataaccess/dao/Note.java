/*
 * Note record mapped by Jackson, with a title, a body, attachment URLs and subscribed users. The
 * text constructor makes the author the creator, updater and only subscriber, then splits the text
 * into a title and a body. toString returns the title, so a note is displayed by its title.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Note extends BaseType {

  public static final String ITEM_TYPE = "Note";

  private static final long serialVersionUID = -8020053926528964078L;

  private String _title;
  private String _body;
  private List<String> _attachmentUrls;
  private List<String> _subscribedUserIds;

  public Note() {
    super.setType(ITEM_TYPE);
  }

  public Note(String groupId, String userId, String text) {
    this();
    super.setGroupId(groupId);
    super.setCreatedBy(userId);
    super.setUpdatedBy(userId);
    Date now = new Date();
    super.setCreatedAt(now);
    super.setUpdatedAt(now);

    // The text is split at the first newline. For example, "Shop\nmilk\neggs" gives the title
    // "Shop" and the body "milk\neggs". Text with no newline becomes the whole title with an empty
    // body. A null text throws NullPointerException here.
    int pos = text.indexOf('\n');

    String title = pos >= 0 ? text.substring(0, pos) : text;
    String body = pos >= 0 ? text.substring(pos + 1, text.length()) : "";

    setTitle(title);
    setBody(body);

    setSubscribedUserIds(Arrays.asList(userId));
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public String getBody() {
    return _body;
  }

  public void setBody(String body) {
    _body = body;
  }

  /**
   * Attachment URLs travel under the JSON key attachments.
   */
  @JsonProperty("attachments")
  public List<String> getAttachmentUrls() {
    return _attachmentUrls;
  }

  public void setAttachmentUrls(List<String> urls) {
    _attachmentUrls = urls;
  }

  /**
   * An empty list is created lazily, so this getter never returns null.
   */
  public List<String> getSubscribedUserIds() {

    if (_subscribedUserIds == null) {
      _subscribedUserIds = new ArrayList<>();
    }

    return _subscribedUserIds;
  }

  public void setSubscribedUserIds(List<String> subscribedUserIds) {
    _subscribedUserIds = subscribedUserIds;
  }

  @Override
  public String toString() {
    return _title;
  }
}
