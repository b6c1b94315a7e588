/*
 * Robolectric tests check four things: the launcher intent opens MainActivity with its saved
 * settings restored, the explanation screen swaps its text when its buttons are clicked, the about
 * screen titles its action bar, and every screen's options menu and up arrow start the expected
 * activities. Each test builds its activity with Robolectric.buildActivity(...).setup() and reads
 * any started intent back from the activity's shadow. launcherIntent is package-visible so that
 * ShowScreen starts the app the same way.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.Map;

/** Start, explanations, about and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application; the preference write and the launch-intent lookup both use it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Asks the package manager for this package's launch intent, so the result follows the
     * manifest's launcher entry. It asserts that the entry points at MainActivity before returning
     * it. If no launcher is declared, the lookup returns null and the next line throws instead of
     * asserting.
     */
    static Intent launcherIntent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    @Test
    public void launcherStartsMainScreenWithSavedChoices() {
        // commit writes synchronously before the activity is built, so its onCreate can read these
        // values; the assertions below expect beats 2 to check beatsBiplus and freq 30 to give
        // frequencyValue 1.2.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("volume", 80).putInt("freq", 30).putInt("beats", 2).putBoolean("porteuse", true).commit();

        // setup drives create, start, postCreate, resume and visible, so views and the action bar
        // exist when read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent(context)).setup().get();

        assertEquals("SSleep", main.getSupportActionBar().getTitle().toString());
        assertEquals(80, ((SeekBar) main.findViewById(R.id.volume)).getProgress());
        assertEquals(30, ((SeekBar) main.findViewById(R.id.Frequence)).getProgress());
        assertTrue(((RadioButton) main.findViewById(R.id.beatsBiplus)).isChecked());
        assertEquals(1.2, main.frequencyValue, 1e-9);
    }

    @Test
    public void explicationsShowsItsThreeTexts() {
        // The screen opens on the text containing "Les programmes"; each button click below
        // replaces that text in the same view.
        Explications screen = Robolectric.buildActivity(Explications.class).setup().get();
        TextView text = screen.findViewById(R.id.tendormissement);
        assertTrue(text.getText().toString().contains("Les programmes"));

        screen.findViewById(R.id.bEndormissement).performClick();
        assertTrue(text.getText().toString().startsWith("M’endormir"));

        screen.findViewById(R.id.bReveil).performClick();
        assertTrue(text.getText().toString().startsWith("Me réveiller"));
    }

    @Test
    public void aproposShowsTheVersion() {
        Apropos screen = Robolectric.buildActivity(Apropos.class).setup().get();
        assertEquals("Version 1.0", screen.getSupportActionBar().getSubtitle().toString());
        assertEquals("À propos", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void optionsMenuAndHomeArrowOpenEveryScreen() {
        // Each menu item id maps to the activity it must start; the six entries match the six
        // items asserted below.
        Map<Integer, Class<?>> targets = new HashMap<>();
        targets.put(R.id.accueil, MainActivity.class);
        targets.put(R.id.explications, Explications.class);
        targets.put(R.id.historique, Perf.class);
        targets.put(R.id.contact, Contact.class);
        targets.put(R.id.pro, Pro.class);
        targets.put(R.id.apropos, Apropos.class);
        // Besides the six menu targets, four more screens must carry the same menu.
        Class<?>[] screens = {MainActivity.class, Explications.class, Perf.class, Contact.class, Pro.class,
                Apropos.class, Attention.class, Apprentissage.class, Memoire.class, Berceuse.class};

        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // A fake menu lets onCreateOptionsMenu inflate without a real action bar.
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertEquals(6, menu.size());
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                assertTrue(activity.onOptionsItemSelected(item));
                // Pops the next queued intent, so each item is checked against only its own
                // intent; null when nothing was started.
                Intent started = shadowOf(activity).getNextStartedActivity();
                Class<?> expected = targets.get(item.getItemId());
                // An item that names the screen already shown, such as accueil on MainActivity,
                // must start nothing.
                if (expected == screen) {
                    assertNull(screen + " reopens itself", started);
                } else {
                    assertEquals(screen + " " + item.getTitle(), expected.getName(), started.getComponent().getClassName());
                }
            }
            // Every screen except MainActivity must show the up arrow, and android.R.id.home must
            // lead back to MainActivity.
            if (screen != MainActivity.class) {
                assertTrue((((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                assertEquals(MainActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
