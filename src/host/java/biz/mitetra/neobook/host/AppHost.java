/*
 * Hosts the app under Robolectric for both the start entry point and the tests. holdBackground
 * swaps the AsyncTask executor so that each submitted task lands in a static queue. runBackground
 * then drains that queue one task at a time, idling the main looper between tasks so that results
 * posted back to the UI thread are handled before the next task runs. holdBackground must be
 * called before the activity is built, or tasks submitted earlier are not held. The other helpers
 * set up the device (installed packages, no network) and read back what the UI shows.
 */
package biz.mitetra.neobook.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as Robolectric hosts it: the launcher activity from the manifest, and the app's
 * background tasks, held and then run in order, so what shows while they are pending can be seen.
 * Used by the start and the tests alike.
 */
public final class AppHost {
    /**
     * Static, so it is shared by every test in the JVM; holdBackground clears it so that tasks
     * left from an earlier test are dropped.
     */
    private static final List<Runnable> pending = new ArrayList<>();

    private AppHost() {
    }

    /** From now on AsyncTasks wait until runBackground. */
    public static void holdBackground() {
        pending.clear();
        // Each AsyncTask's work is appended here instead of running, so a state like a visible
        // splash can be seen before the work finishes.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
    }

    /** Runs the pending background work, and all that it posts, until nothing is left. */
    public static void runBackground() {
        // Idling first flushes messages already posted to the main thread, so any task they start
        // reaches the queue before the loop checks it.
        shadowOf(Looper.getMainLooper()).idle();
        while (!pending.isEmpty()) {
            // Taking from the front keeps submission order; a task run here may submit more, which
            // is appended and drained by the same loop.
            pending.remove(0).run();
            // Idling after each task lets its posted results, and anything they start, run before
            // the next task is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity that the manifest's launcher entry starts, not yet created. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must declare a MAIN/LAUNCHER entry for this to return an intent whose
        // component names the activity class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // No lifecycle call has been made yet; callers run setup() to create, start and resume it,
        // as AppTest.launch and Start.show do.
        return Robolectric.buildActivity(activity, intent);
    }

    /** Installs a package as a device holds it: with its application info and a version name. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every package installed here gets the same fixed version name; only the package name
        // differs between calls.
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Leaves the device with no active network. */
    public static void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network info, getActiveNetworkInfo returns null, the usual sign of no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Row pos of a list as its adapter draws it. */
    public static View row(ListView list, int pos) {
        // A null convertView makes the adapter build a fresh row on each call, so two calls for
        // one position give separate views.
        return list.getAdapter().getView(pos, null, list);
    }

    /** The text of a row's TextView. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The name of the resource a drawable was loaded from, or null. */
    public static String resourceName(Drawable drawable) {
        // The drawable shadow records the resource id it was created from; 0 means it did not come
        // from a resource, and a null drawable is mapped to 0 too, so both give null.
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? null : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
