/*
 * Shows the about screen. onCreate sets the toolbar as the action bar, with a title, a back arrow
 * and the version string as subtitle. The shared main menu then offers navigation to the other
 * screens.
 */
package ralvalio.ssleep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class Apropos extends AppCompatActivity {

	private void openExplications() {
		final Intent i = new Intent(this, Explications.class);
		startActivity(i);
	}

	private void openContact() {
		final Intent i = new Intent(this, Contact.class);
		startActivity(i);
	}

	private void openPro() {
		final Intent i = new Intent(this, Pro.class);
		startActivity(i);
	}

	/**
	 * Built from the application context and started for a result with request code 0, unlike the
	 * plain startActivity used for the other screens.
	 */
	private void openMain() {
		final Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivityForResult(i, 0);
	}

	private void openPerf() {
		final Intent i = new Intent(this, Perf.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_apropos);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getResources().getString(R.string.apropos));
		ab.setDisplayHomeAsUpEnabled(true); // FLECHE POUR REVENIR SUR LA MAIN ACTIVITY
		ab.setSubtitle(getResources().getString(R.string.version));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to mark the selection consumed; unknown items go to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.openMain();
			return true;
		case R.id.homeAsUp:
			this.openMain();
			return true;
		case R.id.contact:
			this.openContact();
			return true;
		case R.id.accueil:
			this.openMain();
			return true;
		case R.id.explications:
			this.openExplications();
			return true;
		case R.id.historique:
			this.openPerf();
			return true;
		case R.id.pro:
			this.openPro();
			return true;
		// This screen is already open, so the item is consumed without starting anything.
		case R.id.apropos:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
