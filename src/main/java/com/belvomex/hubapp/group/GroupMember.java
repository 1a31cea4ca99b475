/*
 * Holds one member's id, full name and avatar URL, deriving the first name from the full name.
 */
package com.belvomex.hubapp.group;

import com.belvomex.hubapp.helper.TextHelper;

public class GroupMember {
    public String id;
    public String fullName;
    public String avatarUrl;

    public String getFirstName() {
        return TextHelper.getFirstName(fullName);
    }
}
