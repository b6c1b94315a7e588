/*
 * Sets the background of the Berceuse screen's root layout to the stored colour string when run;
 * it touches a view, so it must run on the UI thread, and Color.parseColor throws
 * IllegalArgumentException for a string it cannot parse.
 */
package ralvalio.ssleep;

import android.graphics.Color;
import android.widget.RelativeLayout;

class BerceuseColorRunnable implements Runnable{
    final Berceuse berceuse;
    final String color;

    BerceuseColorRunnable(Berceuse berceuse, String color) {
        this.berceuse = berceuse;
        this.color = color;
    }

    @Override
    public void run() {
        RelativeLayout rLayout = (RelativeLayout) berceuse.findViewById(R.id.BerceuseLayout);
        rLayout.setBackgroundColor(Color.parseColor(color));
    }
}
