/*
 * Stand-in for the support library's activity base class, under the shrunk name that the app's
 * activities extend. It hands on to the framework Activity and its action bar.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class u extends Activity {

    /** Makes the toolbar the action bar; the activity's theme must give none. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, from the theme or from a(Toolbar). */
    public a f() {
        return new a(getActionBar());
    }
}
