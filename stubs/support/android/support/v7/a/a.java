/*
 * Stand-in for the support library's action bar, under its shrunk name. It hands on to the
 * framework ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Title. */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Home arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Subtitle. */
    public void b(CharSequence subtitle) {
        actionBar.setSubtitle(subtitle);
    }
}
