/*
 * Runs the app once as a JUnit test started from main, so that Robolectric builds its environment,
 * and prints what a user would see. main hands its arguments to the test through system
 * properties, since JUnitCore creates the test instance itself. show installs the named packages,
 * may disconnect the network, and holds background work before launching. It prints the splash
 * state before and after that work drains, then each tab's rows.
 */
package biz.mitetra.neobook.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import biz.mitetra.neobook.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

/**
 * Starts the app in its host, Robolectric, as a user starts it: the manifest's launcher entry,
 * with the catalog stand-in serving the catalog file given as the first argument, and the book
 * packages named in the second (comma-separated) installed on the device; a third argument "true"
 * leaves the device with no active network. It prints the splash,
 * then what each tab shows once the background work is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * System property names that carry main's second and third arguments into the test run.
     */
    private static final String INSTALLED = "neobook.installed";
    private static final String OFFLINE = "neobook.offline";

    public static void main(String[] args) throws Exception {
        // The server must run and the proxy must be set before JUnit starts, so the app's requests
        // made during setup reach it.
        CatalogStub.serve(Paths.get(args.length > 0 ? args[0] : "stubs/catalog.json"));
        System.setProperty(INSTALLED, args.length > 1 ? args[1] : "");
        System.setProperty(OFFLINE, args.length > 2 ? args[2] : "false");
        // Running this class through JUnitCore applies the RobolectricTestRunner named in
        // @RunWith, which builds the Android environment that show needs.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure and 0 otherwise, so a calling script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Blank entries are skipped after trimming; e.g. "a, b,," splits into "a" and " b",
        // installing a and b, and an empty property installs nothing.
        for (String book : System.getProperty(INSTALLED, "").split(",")) {
            if (!book.trim().isEmpty()) {
                AppHost.install(book.trim());
            }
        }
        // Boolean.getBoolean is true only for the text "true", ignoring case; any other third
        // argument keeps the network.
        if (Boolean.getBoolean(OFFLINE)) {
            AppHost.disconnect();
        }
        // Must come before setup, or the list loading started during launch would not be held and
        // the splash could not be seen while it shows.
        AppHost.holdBackground();
        ActivityController<? extends Activity> controller = AppHost.launcher().setup();
        // The splash is taken to be the latest dialog shown during setup.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash: " + (splash.isShowing() ? "shown" : "not shown") + ", logo "
                + (splash.findViewById(R.id.splash_spinlogo).getAnimation() != null ? "spinning" : "still"));
        AppHost.runBackground();
        System.out.println("Splash: " + (splash.isShowing() ? "still shown" : "dismissed"));

        TabHost host = ((TabActivity) controller.get()).getTabHost();
        // Each tab is selected before its content is read, because getCurrentView returns the
        // content of the selected tab.
        for (int tab = 0; tab < host.getTabWidget().getTabCount(); tab++) {
            host.setCurrentTab(tab);
            View icon = host.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tab_icon);
            System.out.println();
            // Prints the resource entry name of the tab icon, or "null" if its background was not
            // loaded from a resource.
            System.out.println("Tab " + tab + " (" + AppHost.resourceName(icon.getBackground()) + ")");
            ListView list = (ListView) host.getCurrentView();
            for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
                System.out.println("  " + describe(AppHost.row(list, pos)));
            }
        }
        // Drawing rows starts background work of its own, such as icon loads, and this lets that
        // work finish before the test returns.
        AppHost.runBackground();
    }

    private static String describe(View row) {
        StringBuilder line = new StringBuilder(AppHost.text(row, R.id.book_name));
        // A visible author marks a full book row; rows that hide it, such as the mark-zero message
        // row, print only their title.
        if (row.findViewById(R.id.book_author).getVisibility() == View.VISIBLE) {
            line.append(" | ").append(AppHost.text(row, R.id.book_author))
                    .append(" | [").append(AppHost.text(row, R.id.book_button)).append("] | ")
                    .append(AppHost.resourceName(((ImageView) row.findViewById(R.id.last_star_iv)).getDrawable()));
            // "new" is added only when the ribbon view is visible.
            if (row.findViewById(R.id.book_newribbon).getVisibility() == View.VISIBLE) {
                line.append(" | new");
            }
        }
        return line.toString();
    }
}
