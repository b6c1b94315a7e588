/*
 * Sends a typed message as query parameters of a GET URL built from a string resource. Each
 * message is tagged with a code taken from the installation id and with the current local time.
 * onCreate sets up the toolbar and fills deviceCode and messageField, which sendMessage reads
 * later; the menu handlers only start other screens. readText and fetch perform a blocking HTTP
 * GET that returns at most 500 characters of the body, so they have to run off the main thread,
 * where Android forbids network calls.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Contact extends AppCompatActivity {
    private String deviceCode;
    private TextView messageField;

    // Format des dates envoyées
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads until maxLength characters are taken or the stream ends, and returns only what was
     * read.
     */
    private String readText(InputStream stream, int maxLength) throws IOException {
        Reader reader;
        // Bytes are decoded as UTF-8 whatever charset the response declares, so maxLength counts
        // chars, not bytes.
        reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[maxLength];
        int size = 0;
        // Each pass asks only for the space still free, so size never passes maxLength, and read
        // returning -1 at end of stream ends the loop. Example: maxLength 500 and a 120-character
        // body give one read of 120, then -1, and a 120-character string.
        for (int n; size < maxLength && (n = reader.read(rawBuffer, size, maxLength - size)) > 0; ) size += n;

        return new String(rawBuffer, 0, size);
    }

    String fetch(String urlString) throws IOException {
        InputStream stream = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A read stalling 10 s or a connect taking over 15 s throws SocketTimeoutException, an
            // IOException, out to the caller.
            conn.setReadTimeout(10000 /* millisecondes */);
            conn.setConnectTimeout(15000 /* millisecondes */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The status is fetched but not tested; for a 4xx or 5xx status getInputStream throws
            // an IOException, so only a success body reaches readText.
            conn.getResponseCode();
            stream = conn.getInputStream();

            // Only the first 500 characters are kept; longer replies are cut.
            String contentAsString = readText(stream, 500);
            conn.disconnect();

            return contentAsString;
        } finally {
            // Closes the stream on both the normal and the exception path; stream is still null if
            // the failure came before getInputStream.
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Retourne une string représentant la date
     */
    private String formatDate(Date date) {
        // The static SimpleDateFormat is shared by every Contact and is not thread-safe; it gives
        // local wall time in the JVM default zone with no zone marker.
        return dateFormat.format(date);
    }

    private void openExplications() {
        Intent intent = new Intent(this, Explications.class);
        startActivity(intent);
    }

    private void openPro() {
        Intent intent = new Intent(this, Pro.class);
        startActivity(intent);
    }

    private void openApropos() {
        Intent intent = new Intent(this, Apropos.class);
        startActivity(intent);
    }

    private void openMain() {
        // Uses the application context and request code 0; this class defines no onActivityResult,
        // so no result is read here.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivityForResult(intent, 0);
    }

    private void openPerf() {
        Intent intent = new Intent(this, Perf.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // Remplacer l'action par la toolbar personnalisée
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        String title = getResources().getString(R.string.contact);
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Code formé des 12 derniers caractères de l'identifiant
        String deviceId = ActivationHelper.getInstallationId(this);
        // Needs an id of at least 12 characters, or substring throws. Example: a 36-character id
        // gives substring(24, 36), its last 12 characters in upper case.
        deviceCode = deviceId.toUpperCase().substring(deviceId.length() - 12, deviceId.length());
        messageField = (TextView) findViewById(R.id.contact);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()){
            case android.R.id.home:
                openMain();
                break;
            case R.id.homeAsUp:
                openMain();
                break;
            // Already on this screen, so the item is consumed without opening anything.
            case R.id.contact:
                break;
            case R.id.accueil:
                openMain();
                break;
            case R.id.explications:
                openExplications();
                break;
            case R.id.historique:
                openPerf();
                break;
            case R.id.pro:
                openPro();
                break;
            case R.id.apropos:
                openApropos();
                break;
            default:
                // Other items go to the superclass, which returns false unless it handles them.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** Lorsque l'on appuie sur le bouton permettant d'envoyer un message */
    public void sendMessage(View view) {
        // Obtenir le message
        String message = messageField.getText().toString();

        // Retirer le clavier virtuel
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // view is known to be non-null here, so its window token is always passed; flag 0
            // hides the keyboard with no extra conditions.
            inputManager.hideSoftInputFromWindow((null == view ? null : view.getWindowToken()), 0);
        }

        // Vérifier la connectivité
        ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the test below treats
        // as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        Date currentDate = new Date();
        String dateStr = this.formatDate(currentDate);

        if (networkInfo != null && networkInfo.isConnected()) {
            // Prepare URL
            String baseUrl = getResources().getString(R.string.urlLab);
            Uri uri = Uri.parse(baseUrl);
            // appendQueryParameter percent-encodes each value, on top of htmlEncode on the
            // message. Example: message a<b becomes a&lt;b, then a%26lt%3Bb in the URL.
            String url = uri.buildUpon()
                    .appendQueryParameter("I", deviceCode)
                    .appendQueryParameter("D", dateStr)
                    .appendQueryParameter("E", "MAIL")
                    .appendQueryParameter("V", TextUtils.htmlEncode(message))
                    .build().toString();

            // Appel distant
            new WebPageLoader(this).execute(url);

            // Message de confirmation
            Toast toast = Toast.makeText(this, getResources().getString(R.string.contactSent), Toast.LENGTH_SHORT);
            // Shown right after the request is handed to WebPageLoader, before any reply and
            // whatever its outcome.
            toast.show();
        }
        else {
            // Si non connecté ...
            Toast toast = Toast.makeText(this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}
