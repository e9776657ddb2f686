/*
 * Drives SearchActivity the way the system would: once with a typed query, and once with the
 * intent sent for a chosen suggestion, built from the searchable config's authority, action and
 * data. After each search, the main activity must show the first tab, and selected() reads which
 * row of the popular list is selected. The suggestion rows come from the provider through the
 * content resolver, which is checked against a count recomputed from the popular list.
 */
package biz.mitetra.neobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import biz.mitetra.neobook.book.BookItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Search by query and by suggestion. */
public class SearchTest extends AppTest {
    @Test
    public void queryInAnyCaseSelectsTheFirstMatchingBook() throws Exception {
        launch();
        List<BookItem> popular = books(list(R.id.list2));
        // The last book's title is the query; first is the first book whose full title contains
        // it, matched case-sensitively.
        String query = popular.get(popular.size() - 1).getTitle();
        int first = 0;
        // The loop stops at the last book at the latest, as long as its full title contains its
        // own title.
        while (!popular.get(first).getFullTitle().contains(query)) {
            first++;
        }
        // Switches away from the first tab, so the check below shows that the search switches
        // back.
        activity.getTabHost().setCurrentTab(1);

        // The query is upper-cased, so a match proves case is ignored.
        search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query.toUpperCase()));
        assertEquals(0, activity.getTabHost().getCurrentTab());
        assertEquals(first, selected());

        // A query that matches no title shows the nothing-found toast.
        search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "нет такой книги"));
        assertEquals(activity.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenSuggestionSelectsItsBook() throws Exception {
        launch();
        List<BookItem> popular = books(list(R.id.list2));
        int index = popular.size() - 1;
        // The author is typed, but the provider matches full titles, so this needs the full title
        // to contain the author.
        String typed = popular.get(index).getAuthor().toLowerCase();

        // As the search UI does: ask the configured authority, then send the configured action
        // with the configured data and the chosen row's data id.
        XmlResourceParser config = searchableConfig(new ComponentName(activity, SearchActivity.class));
        Uri suggestions = new Uri.Builder().scheme("content")
                .authority(config.getAttributeValue(ANDROID, "searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(typed).build();
        Cursor rows = activity.getContentResolver().query(suggestions, null, null, null, null);
        String chosen = null;
        int count = 0;
        while (rows.moveToNext()) {
            String text = rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
            assertTrue(text.toLowerCase().contains(typed));
            // The row whose text is the book's full title is the chosen one; its data id is the
            // book's list index.
            if (text.equals(popular.get(index).getFullTitle())) {
                chosen = rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            }
            count++;
        }
        int expected = 0;
        for (BookItem book : popular) {
            // Recounts matches the same way the provider does, lowercased, so any extra or missing
            // row changes the count.
            expected += book.getFullTitle().toLowerCase().contains(typed) ? 1 : 0;
        }
        assertEquals(expected, count);

        search(new Intent(config.getAttributeValue(ANDROID, "searchSuggestIntentAction"))
                .setData(Uri.parse(config.getAttributeValue(ANDROID, "searchSuggestIntentData") + "/" + chosen)));
        assertEquals(0, activity.getTabHost().getCurrentTab());
        assertEquals(index, selected());
    }

    private void search(Intent intent) {
        // Creates SearchActivity with the intent, then idles the main looper so that work it posts
        // runs.
        Robolectric.buildActivity(SearchActivity.class, intent).create();
        ShadowLooper.idleMainLooper();
    }

    private int selected() {
        ListView list = list(R.id.list2);
        list.measure(0, 0);
        // Measures and lays the list out at a fixed 480x800 before the selected position is read.
        list.layout(0, 0, 480, 800);
        return list.getSelectedItemPosition();
    }
}
