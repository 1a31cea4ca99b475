// Stands in for Couchbase Lite 1.x's QueryEnumerator: a query's rows, by index or in turn.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterable<QueryRow>, Iterator<QueryRow> {
    private final List<QueryRow> mRows;
    private final long mSequenceNumber;
    private int mNext;

    QueryEnumerator(List<QueryRow> rows, long sequenceNumber) {
        mRows = rows;
        mSequenceNumber = sequenceNumber;
    }

    public int getCount() {
        return mRows.size();
    }

    public QueryRow getRow(int index) {
        return mRows.get(index);
    }

    public long getSequenceNumber() {
        return mSequenceNumber;
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return mRows.iterator();
    }

    @Override
    public boolean hasNext() {
        return mNext < mRows.size();
    }

    @Override
    public QueryRow next() {
        return mRows.get(mNext++);
    }

    public void reset() {
        mNext = 0;
    }
}
