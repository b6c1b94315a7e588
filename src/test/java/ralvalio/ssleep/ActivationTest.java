/*
 * Robolectric tests that open Pro by selecting MainActivity's pro menu item and building Pro from
 * the intent MainActivity started. They check three things: the subtitle built from the
 * installation id, the end date read from the default preferences, and that the code field is
 * cleared on touch. A second test types codes of eleven, thirteen and twelve characters, then one
 * more after storing a pwd. It expects a distinct toast for each, with DateFinActivation and the
 * shown date left as they were.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Activation screen: shows the login code and end date, and turns down every code typed here. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private SharedPreferences prefs;
    private String endDate;
    private Pro pro;

    /**
     * endDate is read from the preferences MainActivity's setup left, before Pro opens, so the
     * rejected attempts can later be compared against it.
     */
    @Before
    public void openFromTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        endDate = prefs.getString("DateFinActivation", "");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.pro));
        Intent open = shadowOf(main).getNextStartedActivity();
        pro = Robolectric.buildActivity(Pro.class, open).setup().get();
    }

    /**
     * Sets the typed code, clicks the check button and returns the latest toast text, which is the
     * only result the tests read from an attempt.
     */
    private String attempt(String code) {
        ((EditText) pro.findViewById(R.id.passwd)).setText(code);
        pro.findViewById(R.id.bCheckCode).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsLoginCodeAndEndDate() {
        String id = ActivationHelper.getInstallationId(pro);
        // The login code is the upper-cased last twelve characters of the installation id;
        // substring(length - 12) needs an id at least twelve characters long.
        assertEquals("Code de connexion : " + id.toUpperCase().substring(id.length() - 12),
                pro.getSupportActionBar().getSubtitle().toString());
        assertTrue(endDate.matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals(endDate, ((TextView) pro.findViewById(R.id.textView)).getText().toString());
        assertTrue(((TextView) pro.findViewById(R.id.textView1)).getText().toString().startsWith("Version d’essai."));

        EditText code = pro.findViewById(R.id.passwd);
        code.setText("12345");
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1, 1) goes through the field's touch handling, after which the text
        // set just before is expected to be gone.
        code.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", code.getText().toString());
    }

    @Test
    public void everyRejectedCodeGetsItsMessageAndLeavesTheEndDate() {
        assertEquals("Votre code est trop court ! ", attempt("ABCDEFGHIJK"));
        assertEquals("Votre code est trop long ! ", attempt("ABCDEFGHIJKLM"));
        assertEquals("Votre code est erroné ! ", attempt("AAAAAAAAAAAA"));
        // With a pwd stored in the preferences, a twelve-character code is expected to be turned
        // down as already used rather than as wrong.
        prefs.edit().putString("pwd", "Z00000000000").commit();
        assertEquals("Code déjà utilisé", attempt("ZZZZZZZZZZZZ"));
        assertEquals(endDate, prefs.getString("DateFinActivation", ""));
        assertEquals(endDate, ((TextView) pro.findViewById(R.id.textView)).getText().toString());
    }
}
