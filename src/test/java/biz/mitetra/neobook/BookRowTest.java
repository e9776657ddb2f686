/*
 * Checks how a book row is drawn and what its button does, using rows of the launched lists or of
 * adapters built over hand-made BookItem lists. Icons load in background tasks started when a row
 * is drawn, so the tests inspect an icon only after runBackground. iconFile gives the path under
 * external storage where an icon is saved and read.
 */
package biz.mitetra.neobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static biz.mitetra.neobook.host.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.booklist.CustomListAdapter;
import biz.mitetra.neobook.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** A book row and its button. */
public class BookRowTest extends AppTest {
    /**
     * Installed in the button test so that it shows in the installed list with a launchable
     * activity.
     */
    private static final String WAR = "biz.mitetra.book.war";

    @Test
    public void rowShowsTheBookAndAnIconFromTheServerSavedToItsFile() throws Exception {
        launch();
        BookItem book = books(list(R.id.list2)).get(0);
        View row = AppHost.row(list(R.id.list2), 0);

        assertEquals(book.getTitle(), text(row, R.id.book_name));
        assertEquals(book.getAuthor(), text(row, R.id.book_author));
        // A book that is not installed shows the install label and the install background.
        assertEquals("УСТАНОВИТЬ", text(row, R.id.book_button));
        assertEquals("button_install", AppHost.resourceName(row.findViewById(R.id.book_button).getBackground()));
        // The ribbon is visible for a new book and gone for any other.
        assertEquals(book.isNew() ? View.VISIBLE : View.GONE, row.findViewById(R.id.book_newribbon).getVisibility());

        // The icon load started by drawing the row runs here; the drawable is checked only after
        // it.
        AppHost.runBackground();
        assertNotNull(((ImageView) row.findViewById(R.id.book_icon)).getDrawable());
        // The downloaded icon is also written to the file named by the book id.
        assertTrue(iconFile(book.getId()).isFile());
    }

    @Test
    public void iconComesFromItsFileThenFromMemory() throws Exception {
        launch();
        // Has no icon on the catalog server, so any drawable can only come from the file written
        // below.
        String id = "biz.mitetra.book.nothing_on_server";
        iconFile(id).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(iconFile(id))) {
            // Writes a 4x4 PNG at the icon path before any row for this id is drawn.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new CustomListAdapter(activity, -1,
                Arrays.asList(new BookItem(id, "Книга", "Автор", 50, false)), false));

        View row = AppHost.row(list, 0);
        // The first draw reads the file in a background task; after this, the icon is expected to
        // be kept in memory.
        AppHost.runBackground();
        assertNotNull(((ImageView) row.findViewById(R.id.book_icon)).getDrawable());
        // A new row is drawn and checked without running background work, so its icon must be set
        // during the draw itself.
        row = AppHost.row(list, 0);
        assertNotNull("set at once, from memory", ((ImageView) row.findViewById(R.id.book_icon)).getDrawable());
    }

    @Test
    public void starFollowsTheMarkAndAMarkZeroRowShowsOnlyItsMessage() throws Exception {
        launch();
        ListView list = new ListView(activity);
        // Marks 40, 45 and 50 should give the inactive, half and active star; the fourth entry has
        // an empty id and mark 0.
        list.setAdapter(new CustomListAdapter(activity, -1, Arrays.asList(
                new BookItem("a", "A", "X", 40, false), new BookItem("b", "B", "X", 45, false),
                new BookItem("c", "C", "X", 50, true), new BookItem("", "Пусто", "", 0, false)), false));

        assertEquals("star_inactive", star(AppHost.row(list, 0)));
        assertEquals("star_half", star(AppHost.row(list, 1)));
        View active = AppHost.row(list, 2);
        assertEquals("star_active", star(active));
        // The book built with true shows the read label and the open background instead of the
        // install ones.
        assertEquals("ЧИТАТЬ", text(active, R.id.book_button));
        assertEquals("button_open", AppHost.resourceName(active.findViewById(R.id.book_button).getBackground()));

        View empty = AppHost.row(list, 3);
        assertEquals("Пусто", text(empty, R.id.book_name));
        // A mark-zero row hides the author, the button and the marks bar, and leaves only its
        // title.
        for (int id : new int[]{R.id.book_author, R.id.book_button, R.id.book_marks_bar}) {
            assertEquals(View.GONE, empty.findViewById(id).getVisibility());
        }
    }

    @Test
    public void buttonOpensTheMarketOrLaunchesTheInstalledBook() throws Exception {
        AppHost.install(WAR);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName reader = new ComponentName(WAR, WAR + ".Reader");
        // Robolectric resolves a launch intent for the package only when an activity with a
        // MAIN/LAUNCHER filter is registered for it.
        packages.addActivityIfNotPresent(reader);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(reader, launcher);
        // Launching after the install puts the installed book into the installed list.
        launch();

        BookItem popular = books(list(R.id.list2)).get(0);
        // Row 0 of the popular list is not installed, so its button starts a view intent for its
        // market page.
        AppHost.row(list(R.id.list2), 0).findViewById(R.id.book_button).performClick();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://market.android.com/details?id=" + popular.getId(), market.getDataString());

        // The installed list holds only the installed book, whose button starts its launcher
        // activity.
        AppHost.row(list(R.id.list3), 0).findViewById(R.id.book_button).performClick();
        assertEquals(reader, nextStarted().getComponent());

        // A book with no launch activity is only logged.
        ListView list = new ListView(activity);
        list.setAdapter(new CustomListAdapter(activity, -1,
                Arrays.asList(new BookItem("biz.mitetra.book.gone", "A", "X", 50, false)), false));
        // This package is not installed and has no launch activity, so no activity is started.
        AppHost.row(list, 0).findViewById(R.id.book_button).performClick();
        assertNull(nextStarted());
    }

    private static File iconFile(String id) {
        // The icon path is the app's data directory under external storage, with the book id as
        // the file name.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/biz.mitetra.neobook.library/icons/" + id + ".png");
    }

    private static String star(View row) {
        return AppHost.resourceName(((ImageView) row.findViewById(R.id.last_star_iv)).getDrawable());
    }
}
