/*
 * Declares shadows for TabActivity, TabHost and TabHost.TabSpec that override nothing. Robolectric
 * uses them in place of its defaults, so calls on these classes reach the framework's real
 * methods.
 */
package biz.mitetra.neobook.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration, not app code: Robolectric's default shadows of TabActivity and TabHost only
 * record tabs. These empty shadows replace them, so the framework's own tab code runs. They are
 * named in robolectric.properties, for the tests and the start alike.
 */
public class PassThroughShadows {

    /**
     * Extends ShadowActivity so the bookkeeping Robolectric keeps for every activity, such as
     * started intents, stays available.
     */
    @Implements(TabActivity.class)
    public static class PassThroughTabActivity extends ShadowActivity {
    }

    /**
     * Extends ShadowViewGroup so that TabHost keeps the view-group support its parent class's
     * shadow provides.
     */
    @Implements(TabHost.class)
    public static class PassThroughTabHost extends ShadowViewGroup {
    }

    /**
     * Has no shadow superclass, because TabSpec is not a view or an activity.
     */
    @Implements(TabHost.TabSpec.class)
    public static class PassThroughTabSpec {
    }
}
