/*
 * Handles search intents without a screen of its own and finishes every time. A suggestion click
 * runs a query on the suggestion's URI. A typed query scans the full book list,
 * case-insensitively, for the first full title that contains it. The hit's index goes to the
 * static notifier, and a miss shows a toast.
 */
package biz.mitetra.neobook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.booklist.BookListManager;

public class SearchActivity extends Activity {
    /**
     * Static and shared by every instance; MainActivity sets it.
     */
    public static NotifierTool mNotifier;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Handle a suggestion click
            Uri data = getIntent().getData();
            // The returned cursor is not kept; only the query against the URI's provider matters
            // here.
            managedQuery(data, null, null, null, null);
            finish();

        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            final String pattern = intent.getStringExtra(SearchManager.QUERY);
            final Handler successHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    onSuccess();
                }
            };

            final Handler failureHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    onFailure();
                }
            };

            Runnable searchThread = new Runnable() {
                public void run() {
                    if (runSearch(pattern)) {
                        successHandler.sendEmptyMessage(0);
                    } else {
                        failureHandler.sendEmptyMessage(0);
                    }
                }
            };
            // Calling run() directly runs the search on this thread; the handlers deliver
            // onSuccess or onFailure later as messages.
            searchThread.run();
        }
        // Reached for every action, including after the ACTION_VIEW branch's own finish().
        finish();
    }

    /**
     * Returns true on the first title containing pattern, even when no notifier is set. For
     * example, "war" against ["Peace", "War and Peace"] reports index 1. An empty pattern matches
     * index 0, and an empty list returns false. pattern must be non-null.
     */
    boolean runSearch(String pattern) {

        boolean found = false;
        String s = pattern.toLowerCase();
        // Starts at -1 so the first increment gives index 0, matching positions in getAllBookList.
        int i = -1;
        for (BookItem book : BookListManager.getAllBookList()) {
            i++;
            if(!book.getFullTitle().toLowerCase().contains(s)) {
                continue;
            }

            if (mNotifier != null) {
                mNotifier.notify(i);
            } else {
                Log.w("", "Search cannot work, while Notifier is null");
            }

            found = true;
            break;

        }

        return found;

    }

    void onSuccess() {
    }

    void onFailure() {
        Toast.makeText(this.getBaseContext(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
    }

    public static void setNotifier(NotifierTool n) {
        mNotifier = n;
    }

}
