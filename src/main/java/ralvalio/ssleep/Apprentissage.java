/*
 * Runs a word-association drill. onCreate loads rows of space-separated words from a raw resource
 * into pairs. It then shows the first word of the current row, with one chosen column beside it.
 * nextWord steps through the rows and updates the progress bar, and it raises a dialog after the
 * last row. newListePaires cycles which column is shown. The column persists in default shared
 * preferences under PairesCol, so it survives restarts, while pairIndex lives only in the saved
 * instance state.
 */
package ralvalio.ssleep;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Apprentissage extends AppCompatActivity {
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	// Description des listes

	private List pairs = new ArrayList();

	private TextView instanceText;
	private int pairIndex = 0; // index de la paire courante

	/**
	 * Column of the current row shown as the association. Column 0 is the word itself, so onCreate
	 * defaults this to 1 and newListePaires never leaves it at 0.
	 */
	int pairColumn;

	private void updateProgress(int progress) {
		((ProgressBar) findViewById(R.id.pbexo)).setProgress(progress);
	}

	private String getWord(int i) {
		List t = (List) pairs.get(i);
		return (String) t.get(0);
	}

	/**
	 * onCreate checks the column bound against the first row only, so every row needs at least as
	 * many columns as the first one.
	 */
	private String getAssociation(int i) {
		List t = (List) pairs.get(i);
		return (String) t.get(pairColumn);
	}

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

	private void openApropos() {
		final Intent i = new Intent(this, Apropos.class);
		startActivity(i);
	}

	private void openMain() {
		final Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}

	final void openApprentissage() {
		final Intent i = new Intent(this, Apprentissage.class);
		startActivity(i);
	}

	final void openMemoire() {
		final Intent i = new Intent(this, Memoire.class);
		startActivity(i);
	}

	private void openPerf() {
		final Intent i = new Intent(this, Perf.class);
		startActivity(i);
	}

	public void nextWord() {
		pairIndex++;
		// Past the last pair nothing more is shown; pairIndex goes back to the last pair, which
		// stays on screen while the dialog asks what comes next.
		if (pairIndex >= pairs.size()) {
			pairIndex = pairs.size() - 1;
			// Fin de la liste : on affiche le message ci-dessous
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.texte55);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok,
					new ApprentissageDialogYesListener(this));
			builder.setNegativeButton(R.string.cancel,
					new ApprentissageDialogNoListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			final TextView mot = (TextView) findViewById(R.id.mot);
			final TextView association = (TextView) findViewById(R.id.instance);
			mot.setText(getWord(pairIndex));
			association.setText(getAssociation(pairIndex));
			// Progress is the share of rows reached so far, in integer percent: with 8 rows,
			// showing index 3 gives (4 * 100) / 8 = 50.
			int nProgress = ((pairIndex + 1) * 100) / pairs.size();
			updateProgress(nProgress);
		}
	}

	/**
	 * Changes the shown column for every row, wrapping past the last column back to 1 so a word is
	 * never its own association: with 4 columns, 3 gives (3 + 1) % 4 = 0, which becomes 1.
	 */
	public void newListePaires(View button) {
		int nbAsso = ((List) pairs.get(0)).size();

		// Retour à la colonne 1 après la dernière colonne
		pairColumn = (pairColumn + 1) % nbAsso;
		if (pairColumn == 0){
			pairColumn ++;
		}

		// Sauvegarder la colonne
		prefsEditor.putInt("PairesCol", pairColumn);
		prefsEditor.apply();

		// pairIndex is unchanged, so the same word now shows its next column.
		instanceText.setText(getAssociation(pairIndex));
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_apprentissage);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getResources().getString(R.string.apprentissage));
		ab.setDisplayHomeAsUpEnabled(true); // FLECHE POUR REVENIR SUR LA MAIN ACTIVITY

		// Récupère les préférences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read before the file is loaded and written straight back, so the key exists for the read
		// after loading.
		pairColumn = prefs.getInt("PairesCol", 1); // Colonne 1 par défaut

		prefsEditor = prefs.edit();
		prefsEditor.putInt("PairesCol", pairColumn);
		prefsEditor.apply();

		// Pour passer aux paires suivantes
		ApprentissageClickListener nextListener = new ApprentissageClickListener(this);
		final Button nextButton = (Button) findViewById(R.id.SuivantButton);
		nextButton.setEnabled(true);
		nextButton.setOnClickListener(nextListener);

		final TextView mot = (TextView) findViewById(R.id.mot);
		instanceText = (TextView) findViewById(R.id.instance);

		// Each line of the raw resource becomes one row of pairs, with columns separated by single
		// spaces.
		InputStream is = this.getResources().openRawResource(R.raw.paires);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		if (is != null) {
			// Si il y a un fichier, remplit
			try {
				String line;

				String delimiter = " ";

				while ((line = br.readLine()) != null) {
					// Two spaces in a row produce an empty-string column, and split drops trailing
					// empty columns.
					String[] paire = line.split(delimiter);

					List t = new ArrayList();
					for (int i = 0; i < paire.length; i++) {
						t.add(paire[i]);
					}
					pairs.add(t);
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The key was stored above, so this yields that same column rather than the default 0.
		pairColumn = prefs.getInt("PairesCol", 0);
		// A stored column from a list with more columns would overrun these rows, so any value at
		// or past the first row's size falls back to 1 and is saved.
		if (pairColumn >= ((List) pairs.get(0)).size()) {

			pairColumn = 1;
			prefsEditor.putInt("PairesCol", pairColumn);
			prefsEditor.apply();
		}

		// After recreation, the row saved under nCounter is shown again; on a fresh start it stays
		// 0.
		if (icicle != null)
			pairIndex = icicle.getInt("nCounter");
		mot.setText((String) ((List) pairs.get(pairIndex)).get(0));
		instanceText
				.setText((String) ((List) pairs.get(pairIndex)).get(pairColumn));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * The home arrow, homeAsUp and accueil all start MainActivity as a new activity rather than
	 * finishing this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
		case R.id.apropos:
			this.openApropos();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the row index goes in the bundle; the column is already kept in preferences.
		outState.putInt("nCounter", pairIndex);
	}
}
