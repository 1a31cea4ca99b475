/*
 * Moves plist configuration into SharedPreferences and reads localized text back from it.
 * copyToSharedPreferences writes each top-level entry under its own key according to its value
 * type, all through one editor that is applied once at the end. Nested dictionaries and other
 * value types are skipped. getText prefers a stored string only when the device language is
 * English, and otherwise falls back to a string resource.
 */
package com.belvomex.hubapp.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.belvomex.hubapp.util.DocUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlistUtils {

  private PlistUtils() {}

  public static void copyToSharedPreferences(NSDictionary dict, SharedPreferences prefs) {
    // One editor and one apply mean that all entries are written together rather than one at a
    // time.
    SharedPreferences.Editor prefsEdit = prefs.edit();
    for (Map.Entry<String, NSObject> entry : dict.entrySet()) {
      if (entry.getValue() instanceof NSString) {
        prefsEdit.putString(entry.getKey(), entry.getValue().toString());
      } else if (entry.getValue() instanceof NSNumber) {
        copyNSNumber(prefsEdit, entry);
      } else if (entry.getValue() instanceof NSArray) {
        copyNSArray(prefsEdit, entry);
      } else if (entry.getValue() instanceof NSDate) {
        // Dates are stored as strings in the format DocUtils produces, so readers must use
        // getString for these keys.
        prefsEdit.putString(entry.getKey(), DocUtils.formatDateString(((NSDate) entry.getValue()).getDate()));
      }
    }
    prefsEdit.apply();
  }

  /**
   * On a French device the resource is always returned. On an English device a missing or empty
   * stored value also falls back to the resource.
   */
  public static String getText(Context context, SharedPreferences prefs, String plistKey, int stringRes) {
    String result = null;
    if (TextUtils.equals(Locale.getDefault().getLanguage(), Locale.ENGLISH.getLanguage())) {
      result = prefs.getString(plistKey, null);
      if (!TextUtils.isEmpty(result)) {
        return result;
      }
    }
    return context.getString(stringRes);
  }

  private static void copyNSNumber(final SharedPreferences.Editor editor, final Map.Entry<String, NSObject> entry) {
    NSNumber n = (NSNumber) entry.getValue();
    // A number whose type matches none of these cases writes nothing for its key.
    switch (n.type()) {
      case NSNumber.INTEGER: editor.putInt(entry.getKey(), n.intValue()); break;
      case NSNumber.REAL: editor.putLong(entry.getKey(), n.longValue()); break;
      case NSNumber.BOOLEAN: editor.putBoolean(entry.getKey(), n.boolValue()); break;
    }
  }

  private static void copyNSArray(final SharedPreferences.Editor editor, final Map.Entry<String, NSObject> entry) {
    // Only string items are kept, duplicates collapse, and order is lost. An empty array stores an
    // empty set.
    Set<String> newSet = new HashSet<String>();
    NSArray array = (NSArray) entry.getValue();
    for (int i = 0; i < array.count(); i++) {
      NSObject item = array.objectAtIndex(i);
      if (item instanceof NSString) {
        newSet.add(item.toString());
      }
    }
    editor.putStringSet(entry.getKey(), newSet);
  }

}
