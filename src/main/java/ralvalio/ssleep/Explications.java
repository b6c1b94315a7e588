/*
 * Help screen that shows HTML-formatted text from string resources in a single TextView. It starts
 * with a hint and swaps in one of two explanations when endormissement or reveil is called.
 * onCreate must run first, since both handlers write to the summaryView it looks up. The options
 * menu matches Contact's: each item opens another screen, and the entry for this screen does
 * nothing.
 */
package ralvalio.ssleep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class Explications extends AppCompatActivity {

    /**
     * Looked up in onCreate and null before that, so both handlers depend on the activity having
     * been created.
     */
    TextView summaryView;

    private void openContact() {
        Intent intent = new Intent(this, Contact.class);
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
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Started with the application context and request code 0; no result handler exists in
        // this class.
        startActivityForResult(intent, 0);
    }

    private void openPerf() {
        Intent intent = new Intent(this, Perf.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explications);

        // Remplacer la toolbar personnalisée
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        String title = getResources().getString(R.string.explications);
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        summaryView = (TextView) findViewById(R.id.tendormissement);

        // Affichage par défaut
        String hint = getResources().getString(R.string.explicationHint);
        // Html.fromHtml turns the resource markup into styled text; VISIBLE is set wherever the
        // text changes, so the view shows whatever its starting visibility.
        summaryView.setText(Html.fromHtml(hint));
        summaryView.setVisibility(View.VISIBLE);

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
            case R.id.contact:
                openContact();
                break;
            case R.id.accueil:
                openMain();
                break;
            // This screen's own entry is consumed without reopening it.
            case R.id.explications:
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
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Takes a View, as a click handler does, and replaces the whole text rather than appending.
     */
    public void endormissement(View view) {
        String text = getResources().getString(R.string.eEndormissement);
        summaryView.setText(Html.fromHtml(text));
        summaryView.setVisibility(View.VISIBLE);
    }

    public void reveil(View view) {
        String text = getResources().getString(R.string.eReveil);
        summaryView.setText(Html.fromHtml(text));
        summaryView.setVisibility(View.VISIBLE);
    }
}
