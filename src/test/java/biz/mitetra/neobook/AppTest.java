/*
 * Base for the app tests. Before each test, startHost makes sure the catalog server runs, empties
 * the icon cache and holds background work. A test then calls launch, which builds the launcher
 * activity, drains the held work and keeps the controller and activity in fields. The helpers read
 * lists, started intents and the searchable config from those fields. launch may be called more
 * than once in a test, and the fields then point to the newest activity.
 */
package biz.mitetra.neobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.ListView;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.host.AppHost;
import biz.mitetra.neobook.host.CatalogStub;
import biz.mitetra.neobook.icons.IconsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as its host starts it, against the catalog stand-in serving the sample catalog, with the
 * background work held until the test runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The Android XML namespace, for reading framework attributes such as hint from the searchable
     * config.
     */
    protected static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Set by launch; tests use it to pause and resume the activity.
     */
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        // Only the first call in the JVM starts the server; later tests reuse it and ignore this
        // path.
        CatalogStub.serve(Paths.get("stubs/catalog.json"));
        // The icon cache is a singleton; each test starts with an empty one on its own storage.
        ReflectionHelpers.setStaticField(IconsManager.class, "instance", null);
        // Runs before launch, so the list loading started during setup is held and then drained in
        // order by launch.
        AppHost.holdBackground();
    }

    /** Starts the app from the manifest and lets its lists load. */
    protected MainActivity launch() throws Exception {
        controller = AppHost.launcher().setup();
        // Drains the held loading work and everything it posts, so the lists are filled when
        // launch returns.
        AppHost.runBackground();
        // The cast requires the manifest's launcher entry to be MainActivity.
        activity = (MainActivity) controller.get();
        return activity;
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The searchable config that the activity's meta-data names, at its root tag. */
    protected XmlResourceParser searchableConfig(ComponentName component) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // Resolves the meta-data named android.app.searchable to the XML resource it references.
        XmlResourceParser config = packages.getActivityInfo(component, PackageManager.GET_META_DATA)
                .loadXmlMetaData(packages, "android.app.searchable");
        // Skips START_DOCUMENT and anything else before the root element, so attribute reads below
        // address the root tag.
        while (config.next() != XmlResourceParser.START_TAG) {
        }
        return config;
    }

    protected ListView list(int id) {
        // Looks the list up in the activity from the latest launch.
        return (ListView) activity.findViewById(id);
    }

    protected static List<BookItem> books(ListView list) {
        List<BookItem> books = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast requires the adapter's items to be BookItem objects.
            books.add((BookItem) list.getAdapter().getItem(i));
        }
        return books;
    }

    protected static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (BookItem book : books(list)) {
            ids.add(book.getId());
        }
        return ids;
    }
}
