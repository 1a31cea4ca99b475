// Stands in for Couchbase Lite 1.x's QueryEnumerator: a query's rows, by index or in turn. It is
// its own iterator: a second pass needs reset().
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterable<QueryRow>, Iterator<QueryRow> {
    private final List<QueryRow> mRows;
    private int mNext;

    QueryEnumerator(List<QueryRow> rows) {
        mRows = rows;
    }

    public int getCount() {
        return mRows.size();
    }

    public QueryRow getRow(int index) {
        return mRows.get(index);
    }

    /** Goes back to the first row. */
    public void reset() {
        mNext = 0;
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return mNext < mRows.size();
    }

    @Override
    public QueryRow next() {
        return mRows.get(mNext++);
    }
}
