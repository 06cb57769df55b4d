// Stand-in for CommonsWare's cwac-loaderex SQLiteCursorLoader (support-library flavour): not the
// real library; a small replacement written from this app's calls that really runs the query.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteOpenHelper m_Helper;
    private final String m_RawQuery;
    private final String[] m_Args;
    private Cursor m_Cursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
        super(context);
        m_Helper = helper;
        m_RawQuery = rawQuery;
        m_Args = args;
    }

    /** Runs off the main thread; the rows are counted here so the query really runs now. */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = m_Helper.getReadableDatabase().rawQuery(m_RawQuery, m_Args);
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor old = m_Cursor;
        m_Cursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (m_Cursor != null) {
            deliverResult(m_Cursor);
        }
        if (takeContentChanged() || m_Cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (m_Cursor != null && !m_Cursor.isClosed()) {
            m_Cursor.close();
        }
        m_Cursor = null;
    }
}
