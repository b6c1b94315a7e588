/*
 * Stand-in for the support library's popup menu item-click interface, under its shrunk name.
 */
package android.support.v7.widget;

import android.view.MenuItem;

public interface dl {
    boolean a(MenuItem item);
}
