package ralvalio.ssleep;

import android.os.AsyncTask;

import java.io.IOException;

class PageFetchTask extends AsyncTask<String, Void, String> {
    final Perf perf;

    PageFetchTask(Perf perf) {
        this.perf = perf;
    }

    /** Retrieves the contents of the page at the given URL,
     * or an error message if that fails.
     * @param urlString the URL to connect to
     */
    protected String fetchPage(String... urlString) {
        String webPageStr;
        try {
            webPageStr = perf.fetchUrl(urlString[0]);
        } catch (IOException e) {
            webPageStr = "Unable to retrieve web page. URL may be invalid.";
        }
        return webPageStr;
    }

    protected void showResult(String result) {
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchPage(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        showResult(s);
    }
}
