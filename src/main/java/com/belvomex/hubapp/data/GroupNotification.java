package com.belvomex.hubapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class to keep track of notification items.
 *
 * For n > 1 notifications, the summary notification should have a
 * text block showing the additional new items.  The GroupNotification
 * helper will keep a list of these items so the summary notification
 * can be updated as notification lines come in and are cleared out.
 */
public class GroupNotification {

  private static final String PREFS_NAME = "GroupNotificationPrefs";
  private static final String LINES_PREF_SUFFIX = "_lines";
  private static final String COUNT_PREF_SUFFIX = "_count";
  /**
   * "\000" is the NUL character. It is stripped from incoming lines, so splitting a saved string
   * never produces extra pieces.
   */
  private static final String SEPARATOR = "\000";

  /**
   * Lines kept for the summary. The count keeps growing past this so getMoreCount can report the
   * overflow.
   */
  private static final int MAX_LINES = 5;

  private final String mGroupId;
  private final SharedPreferences mPreferences;
  private final String mPrefKey;
  private final String mCountPrefKey;

  public GroupNotification(Context context, String groupId) {
    if (groupId == null) {
      throw new IllegalArgumentException("groupId must not be null");
    }

    mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    mGroupId = groupId;
    mPrefKey = mGroupId + LINES_PREF_SUFFIX;
    mCountPrefKey = mGroupId + COUNT_PREF_SUFFIX;
  }

  /**
   * Depends only on the group id, so the same group always yields the same id.
   */
  public int getNotificationId() {
    return mGroupId.hashCode();
  }

  /**
   * Adds a line to the tracked lines.  Keeps the last MAX_LINES entries.
   * Separates them with a "\000".
   */
  public synchronized void addLine(String line) {
    if (line == null) {
      throw new IllegalArgumentException("line must not be null");
    }

    // Remove the \0 character from the single line added
    line = line.replace(SEPARATOR, "");

    String[] lines = getSavedLines();
    // The newest line goes first and at most MAX_LINES - 1 older lines follow, so five saved lines
    // plus a new one drops the oldest.
    if (lines.length != 0) {
      StringBuilder builder = new StringBuilder(line);

      for (int i = 0; i < lines.length && i < MAX_LINES - 1; i++) {
        builder.append(SEPARATOR).append(lines[i]);
      }

      line = builder.toString();
    }

    // The count goes up on every add, including lines later dropped from the list.
    mPreferences.edit()
      .putString(
        mPrefKey,
        line)
      .putInt(mCountPrefKey, mPreferences.getInt(mCountPrefKey, 0) + 1)
      .apply();
  }

  public synchronized List<String> getLines() {
    return Arrays.asList(getSavedLines());
  }

  /**
   * Lines counted but no longer stored: a count of 8 gives 3, a count of 4 gives 0.
   */
  public int getMoreCount() {
    return Math.max(
      0, mPreferences.getInt(mCountPrefKey, 0) - MAX_LINES);
  }

  /**
   * Resets both the lines and the overflow count.
   */
  public synchronized void clear() {
    mPreferences.edit()
      .remove(mPrefKey)
      .remove(mCountPrefKey)
      .apply();
  }

  /**
   * Newest first. A missing or empty preference gives an empty array, and split drops trailing
   * empty strings.
   */
  private String [] getSavedLines() {
    String savedLines = mPreferences.getString(mPrefKey, null);
    String[] lines = new String[0];
    if (!TextUtils.isEmpty(savedLines)) {
      lines = savedLines.split(SEPARATOR);
    }

    return lines;
  }
}
