/*
 * Answers the search UI's suggestion queries from the in-memory catalog list and also serves as
 * the path by which a chosen suggestion comes back. Any query whose first path segment is not the
 * suggest path is taken as a selection: its last segment is parsed as an index and passed to the
 * static notifier. The notifier is static, so a caller of setNotifier reaches the provider
 * instance that the system creates.
 */
package com.example.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import biz.mitetra.neobook.NotifierTool;
import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.booklist.BookListManager;

import java.util.List;

/**
 * Search suggestions over the catalog. The search UI asks search_suggest_query/<text> and gets one
 * row per book whose full title holds the text; a chosen row comes back as its intent data,
 * .../book/<index>, and that index is passed to the notifier.
 */
public class SuggestionProvider2 extends ContentProvider {
    /**
     * Null until setNotifier is called, and while it is null, selections are dropped.
     */
    private static NotifierTool mNotifier;

    /**
     * Both _ID and the intent data id hold the book's position in getAllBookList, so a chosen
     * row's data id is an index into that list.
     */
    private static final String[] COLUMNS = {BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

    public static void setNotifier(NotifierTool n) {
        mNotifier = n;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(segments.get(0))) {
            // With no text segment the empty string matches every title; both the text and the
            // titles are lowercased, so "ВОЙНА" matches "Война и мир".
            String s = segments.size() > 1 ? uri.getLastPathSegment().toLowerCase() : "";
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // The list is read on each query, so a returned index points to the right book only
            // while the list keeps its order until the selection arrives.
            List<BookItem> books = BookListManager.getAllBookList();
            for (int i = 0; i < books.size(); i++) {
                String title = books.get(i).getFullTitle();
                if (title.toLowerCase().contains(s)) {
                    // Values follow the order of COLUMNS: the id, the shown title, then the index
                    // again as the intent data id.
                    cursor.addRow(new Object[]{i, title, i});
                }
            }
            return cursor;
        }
        if (mNotifier != null) {
            // A last segment that is not a number makes parseInt throw NumberFormatException out
            // of query.
            mNotifier.notify(Integer.parseInt(uri.getLastPathSegment()));
        }
        // A selection returns no cursor; only the suggest path yields rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Has no MIME types, and insert, delete and update change nothing, so the provider answers
        // queries only.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
