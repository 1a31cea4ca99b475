/*
 * Holds the start and end dates of one instance, set in the constructor and returned unchanged by
 * the getters.
 */
package com.belvomex.hubapp.shared;

import java.util.Date;

public class InstanceTime {
    private Date mStartDate;
    private Date mEndDate;

    public InstanceTime(Date start, Date end) {
        mStartDate = start;
        mEndDate = end;
    }

    public Date getStart() {
        return mStartDate;
    }

    public Date getEnd() {
        return mEndDate;
    }
}
