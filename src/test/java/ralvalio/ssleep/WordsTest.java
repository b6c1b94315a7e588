/*
 * Robolectric tests drive the three word exercises: pair learning in Apprentissage, recall in
 * Memoire and word recognition in Attention. Entry intents come from MainActivity buttons through
 * fromMain, which can hand an item id to ProgramsTest.choose. Results are read from three places:
 * the log returned by ProgramsTest.notes, the default shared preferences and the most recent
 * AlertDialog, whose buttons dialogOpens clicks. Saved instance state is fed into fresh activities
 * to check what survives a restart.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/** Learning, memory test and attention test. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * The expected answers for the first column, in pair order. Mixed case and missing accents, as
     * in GATEAU and echarpe, still have to score 100.
     */
    static final String[] ASSOCIATIONS = {"PLAGE", "Nuit", "arbre", "vague", "neige", "pont", "fleur", "cahier",
            "GATEAU", "piano", "echarpe", "rue"};

    /**
     * An item of 0 skips the choice step, as for the attention button. Returns the intent that the
     * click started, or null if none was started.
     */
    private static Intent fromMain(int button, int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        if (item != 0) {
            ProgramsTest.choose(item);
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Also reads EditText fields, since EditText extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog shown last and names the screen that it opens. */
    private static String dialogOpens(Activity activity, int button) {
        // Idling the main looper runs work posted by the click before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Types each answer into the field and submits it in order; open may be null for a plain
     * launch.
     */
    private static Memoire answer(Intent open, String... answers) {
        Memoire memoire = Robolectric.buildActivity(Memoire.class, open).setup().get();
        for (String answer : answers) {
            ((EditText) memoire.findViewById(R.id.instance)).setText(answer);
            memoire.findViewById(R.id.OkButton).performClick();
        }
        return memoire;
    }

    @Test
    public void learningWalksEveryPairThenOffersTheTest() {
        Apprentissage learning = Robolectric.buildActivity(Apprentissage.class, fromMain(R.id.bExercices, R.id.id_memo1))
                .setup().get();
        assertEquals("soleil", text(learning, R.id.mot));
        assertEquals("plage", text(learning, R.id.instance));
        // Eleven clicks move from the first of the twelve pairs to the last one, where the
        // progress bar reaches 100.
        for (int i = 0; i < 11; i++) learning.findViewById(R.id.SuivantButton).performClick();
        assertEquals("ville", text(learning, R.id.mot));
        assertEquals("rue", text(learning, R.id.instance));
        assertEquals(100, ((ProgressBar) learning.findViewById(R.id.pbexo)).getProgress());

        learning.findViewById(R.id.SuivantButton).performClick();
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(end).getMessage().toString().startsWith("Vous avez vu toutes les paires."));
        assertEquals(Memoire.class.getName(), dialogOpens(learning, DialogInterface.BUTTON_POSITIVE));
        // A fresh click on the last pair raises the end dialog again, so its other button can be
        // tried.
        learning.findViewById(R.id.SuivantButton).performClick();
        assertEquals(Apprentissage.class.getName(), dialogOpens(learning, DialogInterface.BUTTON_NEGATIVE));
        // Switching column keeps the word ville and only changes the association shown.
        learning.findViewById(R.id.bNewListePaires).performClick();
        assertEquals("voiture", text(learning, R.id.instance));

        Bundle state = new Bundle();
        learning.onSaveInstanceState(state);
        // Setup with the saved bundle restores the position reached, the last pair.
        assertEquals("ville", text(Robolectric.buildActivity(Apprentissage.class).setup(state).get(), R.id.mot));
    }

    @Test
    public void memoryTestIgnoresCaseAndAccentsAndLogsTheScore() throws Exception {
        // The log line is a timestamp, TEST_MEMO and the score, ended by CRLF; nbApprentissage
        // counts completed tests, so one run gives 1.
        Memoire memoire = answer(fromMain(R.id.bExercices, R.id.id_memo2), ASSOCIATIONS);
        assertTrue(ProgramsTest.notes(memoire).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,TEST_MEMO,100\r\n"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(memoire).getInt("nbApprentissage", 0));
        assertEquals("Votre résultat : 100%", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Apprentissage.class.getName(), dialogOpens(memoire, DialogInterface.BUTTON_POSITIVE));
        assertEquals(Attention.class.getName(), dialogOpens(memoire, DialogInterface.BUTTON_NEGATIVE));
        // Once every answer is in, Ok stays disabled, and the restored copy below keeps it
        // disabled on the last word.
        assertFalse(memoire.findViewById(R.id.OkButton).isEnabled());

        Bundle state = new Bundle();
        memoire.onSaveInstanceState(state);
        Memoire again = Robolectric.buildActivity(Memoire.class).setup(state).get();
        assertEquals("ville", text(again, R.id.mot));
        assertFalse(again.findViewById(R.id.OkButton).isEnabled());
    }

    @Test
    public void columnButtonChangesTheAssociationThatTheTestChecks() throws Exception {
        Apprentissage learning = Robolectric.buildActivity(Apprentissage.class).setup().get();
        learning.findViewById(R.id.SuivantButton).performClick();
        // One Suivant reaches the second pair; the column button then moves to column 2, stored as
        // PairesCol.
        learning.findViewById(R.id.bNewListePaires).performClick();
        assertEquals("étoile", text(learning, R.id.instance));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(learning).getInt("PairesCol", 0));

        Memoire memoire = answer(null, "ete ", "etoile", "ecureuil", "bateau", "ski", "pecheur", "abeille", "crayon",
                "four", "concert", "froid", "voiture");
        // 91 fits eleven of twelve answers counted right against column 2 (1100 / 12 = 91.67, cut
        // to 91).
        assertTrue(ProgramsTest.notes(memoire).endsWith(",TEST_MEMO,91\r\n"));

        // Another column click changes the second pair's association again, now to nuit.
        learning.findViewById(R.id.bNewListePaires).performClick();
        assertEquals("nuit", text(learning, R.id.instance));
    }

    @Test
    public void attentionTestCountsOnlyRightAnswersAndLogsTheMeanTime() throws Exception {
        Attention attention = Robolectric.buildActivity(Attention.class, fromMain(R.id.bAttention, 0)).setup().get();
        Set<String> words = new HashSet<>();
        // The raw word list is read as UTF-8, one word per line, so accented words compare equal
        // to the displayed text.
        BufferedReader mots = new BufferedReader(new InputStreamReader(attention.getResources().openRawResource(R.raw.mots), "UTF-8"));
        for (String line; (line = mots.readLine()) != null; ) words.add(line);

        ProgressBar progress = attention.findViewById(R.id.pbreco);
        // Each trial clicks the wrong button first and asserts that neither the shown string nor
        // the progress changes, then clicks the right one; fifty trials finish the test.
        for (int trial = 0; trial < 50; trial++) {
            String shown = text(attention, R.id.mot).trim();
            boolean word = words.contains(shown);
            int before = progress.getProgress();
            attention.findViewById(word ? R.id.NonButton : R.id.OuiButton).performClick();
            assertEquals(shown, text(attention, R.id.mot).trim());
            assertEquals(before, progress.getProgress());
            attention.findViewById(word ? R.id.OuiButton : R.id.NonButton).performClick();
        }
        // The log text is passed as the failure message; the line must end with PERF_TR and a
        // whole number, the mean time that the dialog title shows in ms.
        assertTrue(ProgramsTest.notes(attention), ProgramsTest.notes(attention).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,PERF_TR,\\d+\r\n"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().matches("Votre résultat : \\d+ms"));
        assertEquals(Perf.class.getName(), dialogOpens(attention, DialogInterface.BUTTON_POSITIVE));
    }
}
