/*
 * Covers start-up and the refresh on return, each time against the catalog file that the server
 * sends. The tests check the splash and the order and new flags of the popular list. They also
 * check how installed packages move to the installed list and are saved in the database, and what
 * each list shows offline. savedIds reads that database directly, so the tests can check what was
 * stored apart from what the lists show.
 */
package biz.mitetra.neobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.db.DBAdapter;
import biz.mitetra.neobook.host.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Start, online and offline, and the refresh on return. */
public class MainActivityTest extends AppTest {
    private static final String WAR = "biz.mitetra.book.war";
    private static final String IDIOT = "biz.mitetra.book.idiot";

    @Test
    public void splashSpinsWhileListsLoadThenIsDismissed() throws Exception {
        // Built without launch, so the loading work stays held and the splash is still showing.
        AppHost.launcher().setup();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertTrue(splash.findViewById(R.id.splash_spinlogo).getAnimation() instanceof RotateAnimation);

        AppHost.runBackground();
        // Draining the loading work dismisses the splash.
        assertFalse(splash.isShowing());
    }

    @Test
    public void popularTabListsTheCatalogByMarkWithTwelveNewBooks() throws Exception {
        // The sample catalog is Cyrillic UTF-8, longer than one 1024-byte read.
        byte[] file = Files.readAllBytes(Paths.get("stubs/catalog.json"));
        // A Cyrillic character whose bytes fall across two reads would garble a title, which the
        // title checks below would catch.
        assertTrue(file.length > 1024);
        JSONArray catalog = new JSONArray(new String(file, StandardCharsets.UTF_8));
        launch();

        assertEquals(0, activity.getTabHost().getCurrentTab());
        List<BookItem> popular = books(list(R.id.list2));
        // Every catalog entry appears in the popular list, none dropped or doubled in count.
        assertEquals(catalog.length(), popular.size());
        List<String> titles = new ArrayList<>();
        for (BookItem book : popular) {
            titles.add(book.getTitle());
        }
        for (int i = 0; i < catalog.length(); i++) {
            assertTrue(titles.contains(catalog.getJSONObject(i).getString("book_name")));
            // Looked up by title, because the popular list is sorted by mark rather than kept in
            // catalog order.
            BookItem book = popular.get(titles.indexOf(catalog.getJSONObject(i).getString("book_name")));
            // Only the first twelve catalog entries are new: entry 11 is new and entry 12 is not.
            assertEquals(i < 12, book.isNew());
            if (i > 0) {
                // Marks never increase down the list; i runs over the popular list too, since it
                // is as long as the catalog.
                assertTrue(popular.get(i - 1).getMark() >= popular.get(i).getMark());
            }
        }
    }

    @Test
    public void aCatalogEntryThatIsNoObjectIsSkipped() throws Exception {
        String catalog = new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8);
        // Puts a number before the real entries, e.g. "[{...}]" becomes "[1,{...}]".
        byte[] body = ("[1," + catalog.substring(catalog.indexOf('[') + 1)).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request whose path starts with /books/ with the altered catalog.
        server.createContext("/books/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stubPort = System.getProperty("http.proxyPort");
        // Sends requests to this server only during launch; the finally block restores the shared
        // server's port for later tests.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            launch();
        } finally {
            System.setProperty("http.proxyPort", stubPort);
            server.stop(0);
        }

        // The list has as many books as the unaltered catalog, so the number entry adds nothing
        // and no real entry is lost.
        assertEquals(new JSONArray(catalog).length(), books(list(R.id.list2)).size());
    }

    @Test
    public void installedBookMovesToTheInstalledTabAndIntoTheDb() throws Exception {
        AppHost.install(WAR);
        launch();

        // An installed catalog book is listed only under the installed tab, is left out of the
        // popular list, and is stored in the database.
        assertEquals(Arrays.asList(WAR), ids(list(R.id.list3)));
        assertFalse(ids(list(R.id.list2)).contains(WAR));
        assertEquals(Arrays.asList(WAR), savedIds());
    }

    @Test
    public void offlineStartShowsTheStillInstalledBooksFromTheDb() throws Exception {
        AppHost.install(WAR);
        AppHost.install(IDIOT);
        // The first launch stores both installed books in the database.
        launch();
        // Removing IDIOT between launches, then going offline, shows that the offline list takes
        // only database entries still installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(IDIOT);
        AppHost.disconnect();
        launch();

        assertEquals(0, activity.getTabHost().getCurrentTab());
        // Offline, the first tab shows the installed list.
        assertEquals(R.id.list3, activity.getTabHost().getCurrentView().getId());
        assertEquals(Arrays.asList(WAR), ids(list(R.id.list3)));
        // The popular list holds a single row carrying the no-internet message.
        assertEquals(activity.getString(R.string.empty_list_no_internet),
                books(list(R.id.list2)).get(0).getTitle());
    }

    @Test
    public void offlineStartWithNothingInstalledShowsTheEmptyRow() throws Exception {
        AppHost.disconnect();
        launch();

        List<BookItem> installed = books(list(R.id.list3));
        assertEquals(1, installed.size());
        assertEquals(activity.getString(R.string.empty_list_message), installed.get(0).getTitle());
        // Mark 0 is the case that draws as a message-only row.
        assertEquals(0, installed.get(0).getMark());
    }

    @Test
    public void resumeMovesBooksInstalledMeanwhileAndDropsRemovedOnes() throws Exception {
        AppHost.install(WAR);
        launch();
        // The packages change while the activity is paused, as if the user had gone away.
        controller.pause();
        AppHost.install(IDIOT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(WAR);
        final List<ListView> redrawn = new ArrayList<>();
        for (final ListView list : Arrays.asList(list(R.id.list2), list(R.id.list3))) {
            // The observers are registered after the pause, so they record only the refresh that
            // resume starts.
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    redrawn.add(list);
                }
            });
        }
        controller.resume();
        // Runs the refresh work that resume started, so the lists and the database are updated
        // before the checks.
        AppHost.runBackground();

        assertEquals(Arrays.asList(IDIOT), ids(list(R.id.list3)));
        assertFalse(ids(list(R.id.list2)).contains(IDIOT));
        assertEquals(Arrays.asList(IDIOT), savedIds());
        // Both adapters were notified; the set comparison ignores their order and any repeats.
        assertEquals(new HashSet<>(Arrays.asList(list(R.id.list2), list(R.id.list3))), new HashSet<>(redrawn));
    }

    private static List<String> savedIds() {
        // Opens the app's database directly to read what was saved, apart from what the lists
        // show.
        DBAdapter db = new DBAdapter();
        assertTrue(db.open(RuntimeEnvironment.getApplication()));
        List<BookItem> saved = db.getAllInstalled();
        db.close();
        assertNotNull(saved);
        List<String> ids = new ArrayList<>();
        for (BookItem book : saved) {
            ids.add(book.getId());
        }
        return ids;
    }
}
