package ralvalio.ssleep;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Empties Pro's code field on touch, so that each attempt is typed from blank. Returns false so
 * that the field still takes the focus and the keyboard.
 */
class PasswordTouchListener implements View.OnTouchListener {
    final Pro pro;

    PasswordTouchListener(Pro pro) {
        this.pro = pro;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ((TextView) v).setText("");
        return false;
    }
}
