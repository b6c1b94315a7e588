package ralvalio.ssleep;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Sends Contact's message to the lab in the background; the Contact twin of PageFetchTask.
 */
class WebPageLoader extends AsyncTask<String, Void, String> {
    final Contact contact;

    WebPageLoader(Contact contact) {
        this.contact = contact;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return contact.fetch(urls[0]);
        } catch (IOException e) {
            return "Unable to retrieve web page. URL may be invalid.";
        }
    }
}
