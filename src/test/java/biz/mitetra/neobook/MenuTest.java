/*
 * Tests the options menu by calling the activity's handlers directly. menu() builds a fresh
 * RoboMenu through onCreateOptionsMenu on each call, so the items it has reflect the catalog at
 * that moment. onOptionsItemSelected receives items found by the activity's option ids, and the
 * started intents and shown dialogs are read back through Robolectric.
 */
package biz.mitetra.neobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.TextView;

import biz.mitetra.neobook.booklist.BookListManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The options menu: share, about and the search entry. */
public class MenuTest extends AppTest {
    @Test
    public void shareOffersAChooserOfPlainText() throws Exception {
        launch();
        // The activity's option constant serves as the menu item id to look up.
        activity.onOptionsItemSelected(menu().findItem(activity.OPTION_SHARE));

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must contain the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("biz.mitetra.neobook"));
    }

    @Test
    public void aboutShowsTheVersionOpensTheLogoAndCloses() throws Exception {
        launch();
        activity.onOptionsItemSelected(menu().findItem(activity.OPTION_ABOUT));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());

        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The version name comes from the app's manifest, not from AppHost.install.
        assertEquals("1.2", versionName);
        // The version line is the version string resource followed directly by the version name,
        // with nothing between them.
        assertEquals(activity.getString(R.string.version) + versionName,
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // Tapping the logo starts a view intent for its web address.
        about.findViewById(R.id.about_logo).performClick();
        Intent logo = nextStarted();
        assertEquals(Intent.ACTION_VIEW, logo.getAction());
        assertEquals("http://logo-studio.example/", logo.getDataString());

        // The about button dismisses the dialog.
        about.findViewById(R.id.about_btn).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void searchIsOfferedWithMoreThanTwoBooksAndServedByTheSearchableConfig() throws Exception {
        launch();
        // With the full sample catalog the search item is offered, and selecting it must not
        // throw.
        assertNotNull(menu().findItem(activity.OPTION_SEARCH));
        activity.onOptionsItemSelected(menu().findItem(activity.OPTION_SEARCH));

        // Cuts the shared catalog list down to two books; menu() rebuilds the menu, which then
        // leaves search out.
        BookListManager.getAllBookList().subList(2, BookListManager.getAllBookList().size()).clear();
        assertNull(menu().findItem(activity.OPTION_SEARCH));

        // onSearchRequested looks up the default searchable, whose config gives the hint.
        PackageManager packages = activity.getPackageManager();
        // The meta-data value is appended to the package name to form a class name, so it must
        // begin with a dot, as in ".SearchActivity".
        String searchable = packages.getActivityInfo(new ComponentName(activity, MainActivity.class),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        ComponentName search = new ComponentName(activity, activity.getPackageName() + searchable);
        assertEquals(SearchActivity.class.getName(), search.getClassName());
        XmlResourceParser config = searchableConfig(search);
        // The hint attribute refers to the search_hint string resource.
        assertEquals(R.string.search_hint, config.getAttributeResourceValue(ANDROID, "hint", 0));
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
