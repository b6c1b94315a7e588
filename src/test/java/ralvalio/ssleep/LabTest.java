/*
 * Robolectric tests for the history screen Perf, its upload of notes lines, and Contact's message,
 * with a LabServer listening on port 8765 and storing what it receives in a temporary file. Each
 * test writes notes.txt directly into the app's files dir, then reads Perf's text view, the notes
 * file size, the LastSendEvent preference, or the requests read back from the store file, one per
 * line. A fresh store path is made for each test and the server is stopped after it.
 */
package ralvalio.ssleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lab.LabServer;

/** History, report to the lab and contact, with the lab stand-in on urlLab's port. */
@RunWith(RobolectricTestRunner.class)
public class LabTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File notes;
    private Path store;
    private LabServer lab;

    @Before
    public void setUp() throws Exception {
        notes = new File(context.getFilesDir(), "notes.txt");
        // Creating then deleting a temp file yields a unique path that does not exist yet, so
        // Files.exists(store) tells whether anything was stored at all;
        // withoutNetworkNothingIsSent depends on that.
        store = Files.createTempFile("lab", ".txt");
        Files.delete(store);
        // The server is given store as its output path; tearDown stops it after every test.
        lab = new LabServer(8765, store);
    }

    @After
    public void tearDown() {
        lab.stop();
    }

    private void writeNotes(String... lines) throws Exception {
        // Lines are joined with CRLF and a final CRLF is added, the same line ending the notes
        // lines written by the app carry in ProgramsTest's expectations.
        Files.write(notes.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private String loginCode() {
        String id = ActivationHelper.getInstallationId(context);
        return id.toUpperCase().substring(id.length() - 12);
    }

    /** The requests that the stand-in stored, once it holds count of them, decoded. */
    private List<Map<String, String>> received(int count) throws Exception {
        // Polls for up to ten seconds, idling the main looper each round so that callbacks posted
        // back to it can run; if fewer than count lines arrive in time the loop just ends and the
        // caller's size or index checks fail.
        long end = System.currentTimeMillis() + 10000;
        while ((!Files.exists(store) || Files.readAllLines(store).size() < count) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<Map<String, String>> requests = new ArrayList<>();
        for (String line : Files.exists(store) ? Files.readAllLines(store) : new ArrayList<String>()) {
            Map<String, String> fields = new LinkedHashMap<>();
            // Each line is split on & and each pair on its first = only; a pair with nothing after
            // = maps to an empty value, so an empty F reads as "". LinkedHashMap keeps the field
            // order so keySet can be asserted as a string.
            for (String pair : line.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            requests.add(fields);
        }
        return requests;
    }

    @Test
    public void historyShowsNewestFirstAndClearsOnlyWhenConfirmed() throws Exception {
        // Four kinds of event are written oldest first; Perf is expected to list them newest
        // first, each with a French label and its own unit, and to show the first line's time
        // without its seconds.
        writeNotes("2026-12-01 22:05:00,ENDORMIR20,45,237", "2026-12-02 10:00,TEST_MEMO,75",
                "2026-12-03 10:00,PERF_TR,512", "2026-12-04 21:00,BERCEUSE,3");
        Perf perf = Robolectric.buildActivity(Perf.class).setup().get();
        TextView text = perf.findViewById(R.id.textView42);
        assertEquals("Le 04/12 à 21:00, \"Berceuse\" (3 min)\n"
                + "Le 03/12 à 10:00, \"Test d’attention\" (512ms)\n"
                + "Le 02/12 à 10:00, \"Test de mémoire\" (75%)\n"
                + "Le 01/12 à 22:05, \"M’endormir\" (45 min, binaural avec porteuse, 237 Hz)\n", text.getText().toString());

        // Comparing the file size before and after the negative button shows that cancelling
        // leaves the notes untouched; idle runs anything the click posted.
        long size = notes.length();
        perf.findViewById(R.id.bClearHisto).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Effacer tout l’historique ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, notes.length());

        perf.findViewById(R.id.bClearHisto).performClick();
        // Confirming is expected to empty the file to zero bytes and the text view to an empty
        // string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notes.length());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void historySendsOnlyTheLinesNewerThanTheLastSent() throws Exception {
        // LastSendEvent holds the first line's stamp without its seconds. The test expects that
        // line to count as already sent, so only the two later lines go out, in file order.
        writeNotes("2026-12-01 22:05:00,ENDORMIR20,45,237", "2026-12-02 10:00,TEST_MEMO,75",
                "2026-12-03 10:00,REVEILLER1,10,200");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LastSendEvent", "2026-12-01 22:05").commit();

        Robolectric.buildActivity(Perf.class).setup();

        List<Map<String, String>> requests = received(2);
        assertEquals(2, requests.size());
        Map<String, String> memo = requests.get(0);
        // Each request carries I, D, E, V and F in that order; the memory line has no fourth value
        // so F is empty, while the REVEILLER line's fourth value 200 arrives as F.
        assertEquals("[I, D, E, V, F]", memo.keySet().toString());
        assertEquals(loginCode(), memo.get("I"));
        assertEquals("2026-12-02 10:00", memo.get("D"));
        assertEquals("TEST_MEMO", memo.get("E"));
        assertEquals("75", memo.get("V"));
        assertEquals("", memo.get("F"));
        assertEquals("200", requests.get(1).get("F"));
        // Once the lines are sent, LastSendEvent is expected to move to the stamp of the newest
        // line sent.
        assertEquals("2026-12-03 10:00", PreferenceManager.getDefaultSharedPreferences(context).getString("LastSendEvent", ""));
    }

    @Test
    public void contactSendsTheMessageAsMail() throws Exception {
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        ((TextView) contact.findViewById(R.id.contact)).setText("Bonjour <labo>");
        contact.findViewById(R.id.bSendMessage).performClick();
        assertEquals("Message envoyé", ShadowToast.getTextOfLatestToast());

        Map<String, String> mail = received(1).get(0);
        assertEquals(loginCode(), mail.get("I"));
        assertEquals("MAIL", mail.get("E"));
        // After URL decoding, the angle brackets typed into the message are expected to arrive
        // HTML-escaped in V.
        assertEquals("Bonjour &lt;labo&gt;", mail.get("V"));
        // D here is the sending time with seconds, since a message has no notes line to take a
        // stamp from.
        assertTrue(mail.get("D").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // A null active network is expected to stop both Perf's upload and Contact's send; the
        // toast checked below is Contact's, and LastSendEvent must stay unset.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        writeNotes("2026-12-02 10:00,TEST_MEMO,75");

        Robolectric.buildActivity(Perf.class).setup();
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        contact.findViewById(R.id.bSendMessage).performClick();

        assertEquals("Pas de connexion réseau", ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("LastSendEvent", ""));
        // The short wait gives a late background send time to arrive; since setUp deleted the
        // store path, its absence means no request reached the server.
        Thread.sleep(200);
        assertFalse(Files.exists(store));
    }
}
