/*
 * Shows the user's session history and uploads new history entries to a server. On creation it
 * reads the notes file through formatHistory, which turns each comma-separated line into a French
 * sentence and lists them newest first, then derives a login code from the installation id and
 * calls sendPendingEvents. That method re-reads the same file and, for each entry dated after the
 * LastSendEvent preference, builds a query URL with buildSendUrl, hands it to a PageFetchTask and
 * advances LastSendEvent. fetchUrl and readStream perform a GET and return at most 500 characters
 * of the reply.
 */
package ralvalio.ssleep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Perf extends AppCompatActivity {
    /**
     * Default shared preferences, holding LastSendEvent; assigned in onCreate before
     * sendPendingEvents reads it.
     */
    private SharedPreferences preferences;
    private String loginCode;

    /**
     * Returns true when d1 is strictly earlier than d2, both in yyyy-MM-dd HH:mm form; equal times
     * give false. A d1 that is the empty literal, such as the LastSendEvent default, gives true
     * without parsing, so every entry counts as unsent. If either string fails to parse, the stack
     * trace is printed and false is returned.
     */
    static public Boolean isBeforeDate(String d1, String d2) {
        Boolean test = false;
        if(d1=="") test=true;
        else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date dtd1 = sdf.parse(d1);
                Date dtd2 = sdf.parse(d2);
                if (dtd1.compareTo(dtd2) < 0) test=true;
                else test = false;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return test;
    }


    /**
     * Decodes the stream as UTF-8 and returns at most maxReadSize characters, so a longer body is
     * cut off; the reader is not closed here, and the caller closes the underlying stream.
     */
    private String readStream(InputStream stream, int maxReadSize)
            throws IOException {
        Reader reader  = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[maxReadSize];
        // Reads until the buffer is full or the body ends, and keeps only what was read.
        int size = 0;
        for (int n; size < maxReadSize && (n = reader.read(rawBuffer, size, maxReadSize - size)) > 0; ) size += n;
        return new String(rawBuffer, 0, size);
    }

    /**
     * Appends the five values as query parameters in the order I, D, E, V, F; Uri.Builder
     * percent-encodes them, so a date containing a space and a colon stays one D value.
     */
    private String buildSendUrl(String urlSite, String I, String D, String E, String V, String F) {
        Uri.Builder builder=Uri.parse(urlSite).buildUpon();
        builder=builder.appendQueryParameter("I", I);
        builder=builder.appendQueryParameter("D", D);
        builder=builder.appendQueryParameter("E", E);
        builder=builder.appendQueryParameter("V", V);
        builder=builder.appendQueryParameter("F", F);
        return(builder.build().toString());
    }

    /**
     * Performs a blocking GET, so it cannot run on the main thread, with a 15 s connect and 10 s
     * read timeout, and returns only the first 500 characters of the body. IOExceptions reach the
     * caller after the finally block closes the stream.
     */
    final String fetchUrl(String urlString) throws IOException {
        InputStream is = null;
        String contentAsString="";
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // The returned code is discarded; an error status instead surfaces as the IOException
            // that getInputStream throws.
            conn.getResponseCode();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            int len = 500;
            contentAsString = readStream(is, len);
            conn.disconnect();

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return(contentAsString);
    }


    /**
     * Turns each line of the named app-private file into one sentence and returns them joined by
     * newlines, last line of the file first. Returns null when the file does not exist or when
     * anything throws while a line is parsed, for example an unparsable date in field 0.
     */
    private StringBuffer formatHistory(String Name) {
        List<String> historique = new ArrayList<String>();
        List<String> donnees;
        String texte_ecrit="";
        FileReader inputsstream = null;
        try {
            File file = getFileStreamPath(Name);
            if (file.exists()) {
                inputsstream = new FileReader(file);
                BufferedReader reader;
                reader = new BufferedReader(inputsstream);
                String line;
                int i = 0;
                while ((line = reader.readLine()) != null) {
                    // lecture ligne par ligne dans le fichier
                    // split sur les virgules
                    String[] ecrit = line.split(",");
                    donnees = new ArrayList();
                    // traite chaque element
                    for (int e = 0; e < ecrit.length; e++) {
                        // Field 0 is a yyyy-MM-dd HH:mm stamp, re-rendered as day/month and
                        // hour:minute; it also restarts texte_ecrit, which would otherwise still
                        // hold the previous line.
                        if (e == 0) {
                            String dtString = ecrit[e];
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date dt = sdf.parse(dtString);
                            sdf = new SimpleDateFormat("dd/MM");
                            texte_ecrit = "Le "+sdf.format(dt);
                            sdf = new SimpleDateFormat("HH:mm");
                            texte_ecrit = texte_ecrit + " à "+sdf.format(dt)+", ";
                        }
                        // Field 1 is an event tag matched by substring, and when several keywords
                        // occur the later check wins. The resource title loses a leading no-break
                        // space and its newlines, and other no-break spaces become plain spaces,
                        // before it is quoted.
                        if (e == 1) {
                            String titre_text = "";
                            if (ecrit[e].contains("AMELIORER")) {
                                titre_text = getResources().getString(R.string.ssleep);
                            }
                            if (ecrit[e].contains("ENDORMIR")) {
                                titre_text = getResources().getString(R.string.gotosleep);
                            }
                            if (ecrit[e].contains("REVEILLER")) {
                                titre_text = getResources().getString(R.string.wakeup);
                            }
                            if (ecrit[e].contains("TEST_MEMO")) {
                                titre_text = getResources().getString(R.string.memoire);
                            }
                            if (ecrit[e].contains("PERF_TR")) {
                                titre_text = getResources().getString(R.string.attention);
                            }
                            if (ecrit[e].contains("BERCEUSE")) {
                                titre_text = getResources().getString(R.string.berceuse);
                            }
                            if (titre_text.charAt(0)=='\u00a0') titre_text = titre_text.substring(1,titre_text.length());
                            texte_ecrit = texte_ecrit+"\""+ titre_text.replace("\n","").replace("\u00a0"," ")+"\"";
                        }
                        // Field 2 is the measured value, with spaces removed and the opening
                        // parenthesis added here; its unit follows the tag in field 1: min for the
                        // four session tags, % for TEST_MEMO, ms for PERF_TR.
                        if (e == 2) {
                            String tempo_text = "";
                            if (ecrit[e-1].contains("AMELIORER")||ecrit[e-1].contains("ENDORMIR")||ecrit[e-1].contains("BERCEUSE")||ecrit[e-1].contains("REVEILLER")) {
                                tempo_text = " (" + ecrit[e].replace(" ","") + " min";
                            }
                            if (ecrit[e-1].contains("TEST_MEMO")) {
                                tempo_text = " (" + ecrit[e].replace(" ","") + "%";
                            }
                            if (ecrit[e-1].contains("PERF_TR")) {
                                tempo_text = " (" + ecrit[e].replace(" ","") + "ms";
                            }
                            String ond_text = "";
                            if (ecrit[e-1].contains("AMELIORER")||ecrit[e-1].contains("ENDORMIR")||ecrit[e-1].contains("REVEILLER")) {
                                // A 1 in the tag gives the mono label and a 2 the bi label, each
                                // in its plus variant when the tag also contains 0. The 2 test
                                // runs second and wins, so ENDORMIR20 gives biplus; BERCEUSE tags
                                // get no label.
                                if (ecrit[e - 1].contains("1")) {
                                    if (ecrit[e - 1].contains("0"))
                                        ond_text = getResources().getString(R.string.monoplus);
                                    else
                                        ond_text = getResources().getString(R.string.mono);
                                }
                                if (ecrit[e - 1].contains("2")) {
                                    if (ecrit[e - 1].contains("0"))
                                        ond_text = getResources().getString(R.string.biplus);
                                    else
                                        ond_text = getResources().getString(R.string.bi);
                                }
                            }
                            if (ond_text.length() > 0) {
                                texte_ecrit = texte_ecrit + tempo_text + ", " + ond_text;
                            }
                            else {
                                texte_ecrit = texte_ecrit + tempo_text;
                            }
                        }
                        // Field 3, when present, is a frequency shown in Hz.
                        if (e == 3) {
                            texte_ecrit = texte_ecrit + ", "+ecrit[e].replace(" ","") + " Hz";
                        }
                        // The closing parenthesis follows whichever field is last, so a four-field
                        // line ends in "Hz)" and a three-field line after the unit or label.
                        if(e==ecrit.length-1) {
                            texte_ecrit = texte_ecrit+")";
                        }
                    }
                    historique.add(i,texte_ecrit);
                    i++;
                }
                inputsstream.close();
                String message="";
                // Walks the list backwards so the last line of the file, the most recent entry, is
                // shown first.
                for(int n=(historique.size()-1);n>=0;n--) {
                    message = message+historique.get(n)+"\n";
                }
                return new StringBuffer(message);
            }
        } catch (FileNotFoundException e) {

        } catch (Throwable t) {

        } finally {
            // Also closes the file when a line fails to parse.
            try {
                if (inputsstream != null) inputsstream.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Opening with MODE_PRIVATE truncates the file and nothing is written, so it ends up empty;
     * the on-screen history is then blanked. Any failure is shown in a long toast instead of being
     * thrown.
     */
    void resetFile(String file) {
        try {
            FileOutputStream fOutputStream = openFileOutput(file, Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fOutputStream);
            outputWriter.flush();
            outputWriter.close();
            TextView text = (TextView) findViewById(R.id.textView42);
            text.setText("");
        } catch (Throwable t) {
            Toast.makeText(Perf.this, "Exception: "+t.toString(), Toast.LENGTH_LONG).show();
        }
    }
    private void openExplications() {
        Intent open = new Intent(this, Explications.class);
        startActivity(open);
    }

    private void openContact() {
        Intent open = new Intent(this, Contact.class);
        startActivity(open);
    }

    private void openPro() {
        Intent open = new Intent(this, Pro.class);
        startActivity(open);
    }

    private void openApropos() {
        Intent open = new Intent(this, Apropos.class);
        startActivity(open);
    }

    /**
     * Unlike the other menu targets, the main screen is started for a result with request code 0,
     * from an intent built on the application context.
     */
    private void openMain() {
        Intent open = new Intent(getApplicationContext(), MainActivity.class);
        startActivityForResult(open, 0);
    }

    /**
     * Only asks for confirmation; the OK and Cancel actions belong to NotesClickListener and
     * CancelClickListener, each given this activity.
     */
    public void clearHisto(View v) {
        // fenetre de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(Perf.this);
        builder.setMessage(R.string.texte41);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new NotesClickListener(this));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uploads history entries newer than the LastSendEvent preference, and only while a network is
     * connected. It needs preferences and loginCode already set, which onCreate does before
     * calling it.
     */
    public void sendPendingEvents() {
        // extract saved events from the notes file
        List<String> tableau;
        List<List<String>> monTableau = new ArrayList<List<String>>();

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            try {
                // Each line becomes a list of its comma-separated fields; read errors are caught
                // without a message, keeping whatever rows were read before them.
                File file = getFileStreamPath(getResources().getString(R.string.NOTES));
                if (file.exists()) {
                    FileReader inputsstream = new FileReader(file);
                    BufferedReader reader = new BufferedReader(inputsstream);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // split sur les virgules
                        String[] ecrit = line.split(",");
                        tableau = new ArrayList();
                        // traite chaque element
                        for (int t = 0; t < ecrit.length; t++) {
                            tableau.add(ecrit[t]);
                        }
                        monTableau.add(tableau);
                    }
                    inputsstream.close();
                }
            } catch (FileNotFoundException e) {

            } catch (Throwable t) {

            }

            // send to server
            String mySite = getResources().getString(R.string.urlLab);
            // Read once before the loop, so every row is compared with the value stored when the
            // method started, not with dates saved during this pass.
            String LastSendEvent = preferences.getString("LastSendEvent", "");
            for(int i = 0; i < monTableau.size(); i++){
                // get parameters
                String I=loginCode;
                String date=monTableau.get(i).get(0);
                if(isBeforeDate(LastSendEvent,date)) {
                    String E=monTableau.get(i).get(1);
                    String V=monTableau.get(i).get(2);
                    String F;
                    // Rows hold at least date, tag and value; the frequency F is optional and sent
                    // empty when the row has only three fields.
                    if (monTableau.get(i).size()>3)
                        F = monTableau.get(i).get(3);
                    else
                        F = "";
                    String finalUrl = buildSendUrl(mySite, I, date, E, V, F);
                    // LastSendEvent is set to this row's date as soon as the task is started, so
                    // after the loop it holds the date of the last row handed over.
                    new PageFetchTask(this).execute(finalUrl);
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putString("LastSendEvent", date);
                    ed.apply();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perf);
        // barre en haut
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        ab.setTitle(getResources().getString(R.string.perf));
        ab.setDisplayHomeAsUpEnabled(true);

        // fetch data
        StringBuffer history = formatHistory(getResources().getString(R.string.NOTES));

        // display it
        TextView text = (TextView) findViewById(R.id.textView42);
        // When formatHistory returns null, the TextView shows empty text.
        text.setText(history);

        // login code: last 12 characters of the installation id
        String code = ActivationHelper.getInstallationId(this);
        // Keeps the last 12 characters, uppercased; the installation id must be at least 12
        // characters long or substring throws. This must happen before sendPendingEvents, which
        // sends the code as I.
        loginCode = code.toUpperCase().substring(code.length()-12,code.length());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        sendPendingEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        // The history item does nothing because this is the history screen; up, home and accueil
        // all return to the main screen; unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.homeAsUp:
                openMain();
                break;
            case R.id.contact:
                openContact();
                break;
            case R.id.accueil:
                openMain();
                break;
            case R.id.explications:
                openExplications();
                break;
            case R.id.historique:
                break;
            case R.id.pro:
                openPro();
                break;
            case R.id.apropos:
                openApropos();
                break;
            case android.R.id.home:
                openMain();
                break;
            default:
                done = super.onOptionsItemSelected(item);

        }
        return done;
    }
}
