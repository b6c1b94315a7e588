/*
 * Runs a timed recognition test of words against non-words. onCreate loads both lists from raw
 * resources and shows a random word first. repOui and repNon pass only the answer matching
 * isWordTurn on to handleAnswer. handleAnswer adds up the elapsed time, picks a new unseen item at
 * random, and after 50 answers appends the mean reaction time to the notes file and opens a
 * dialog. trialCount, totalTime, currentIndex and isWordTurn survive recreation through the saved
 * instance state; the record of items already shown does not.
 */
package ralvalio.ssleep;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Attention extends AppCompatActivity {
	private SharedPreferences prefs;

	/**
	 * Set when an item appears and read at the next correct answer. A wrong answer leaves it
	 * running, so its delay counts toward that item's duration.
	 */
	private Long startTime;
	private Long endTime;

	// Description des listes
	private List words = new ArrayList();
	private List nonWords = new ArrayList();

	private TextView wordView;

	// Pour s'assurer qu'on n'a pas vu les mêmes mots / non-mots
	private int[] shownWords = new int[50];
	/**
	 * Capacity 50 covers the trial limit: one item at start plus at most 49 more before trialCount
	 * reaches 50.
	 */
	private int[] shownNonWords = new int[50];

	private int trialCount = 0; // nombre de tests
	private int shownWordCount = 0; // nombre de mots montrés
	private int shownNonWordCount = 0; // nombre de non-mots montrés

	/**
	 * Sum of the timed durations in ms; the first answer's duration is left out.
	 */
	private Long totalTime = 0L;

	private int currentIndex; // index au hasard
	private int isWordTurn; // 1 -> mot, 0 -> non-mot

	private void handleAnswer(int nextIndex) {
		endTime = System.currentTimeMillis();
		Long trialDuration = endTime - startTime;

		if (trialCount > 0) // ne rien faire si premier essai
			totalTime = totalTime + trialDuration;
		trialCount++;
		// Progress runs one step ahead of the answers given: after the first answer it is (2 *
		// 100) / 50 = 4.
		int nProgress = ((trialCount + 1) * 100) / 50;
		updateProgress(nProgress);
		// The clock restarts before the next item is chosen, so the time spent choosing counts
		// toward the next duration.
		startTime = System.currentTimeMillis();

		if (trialCount < 50) {
			wordView.setHint(""); // enlève le hint pour le prochain
			// One generator picks word or non-word with equal odds; the other picks the index
			// within that list.
			Random rnd1 = new Random();
			Random rnd2 = new Random();

			if ((rnd1.nextInt(2)) > 0) {
				// Donc un mot
				isWordTurn = 1;
				boolean isFound = true;

				// vérifie qu'on n'a pas déjà vu le même mot
				while (isFound) {
					// Draws again until the index is not among the shownWordCount filled entries
					// of shownWords.
					currentIndex = rnd2.nextInt(words.size());
					isFound = false;
					for (int i = 0; i < shownWordCount; i++) {
						if (currentIndex == shownWords[i]) {
							// Donc déjà vu
							isFound = true;
							break;
						}
					}
				}
				wordView.setText((String) words.get(currentIndex));
				shownWords[shownWordCount] = currentIndex;// Associe l'index avec
															// le mot pour plus
															// tard
				shownWordCount++;

			} else {
				isWordTurn = 0;
				boolean isFound = true;
				// même chose avec nonmots.txt
				while (isFound) {
					currentIndex = rnd2.nextInt(nonWords.size());
					isFound = false;
					for (int i = 0; i < shownNonWordCount; i++) {
						if (currentIndex == shownNonWords[i]) {
							isFound = true;
							break;
						}
					}
				}
				wordView.setText((String) nonWords.get(currentIndex));
				shownNonWords[shownNonWordCount] = currentIndex;// Associe l'index
																// avec le
																// non-mot pour
																// plus tard
				shownNonWordCount++;
			}
		} else {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Divides by trialCount - 1 because the first answer is not timed: 49 timed answers
			// totalling 29400 ms give 600.
			int value = (int) (totalTime / (trialCount - 1));
			// The record is the date to the minute, the tag PERF_TR and the value in ms, separated
			// by commas, appended to the file named by R.string.NOTES.
			String inputText = formatDate(new Date()) + "," + "PERF_TR" + ","
					+ value;
			String filename = getResources().getString(R.string.NOTES);
			saveToFile(filename, inputText);

			String title = getResources().getString(R.string.yourPerf) + value + "ms";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.texte71);
			builder.setCancelable(true);
			builder.setTitle(title);
			builder.setPositiveButton(R.string.ok,
					new AttentionDialogYesListener(this));
			builder.setNegativeButton(R.string.cancel,
					new AttentionDialogCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Minute resolution, so two records made in the same minute carry the same timestamp.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private String formatDate(Date myDate) {
		return dateFormat.format(myDate);
	}

	/**
	 * Opens in MODE_APPEND, so each call adds one CRLF-terminated line. Any Throwable is shown as
	 * a long toast instead of being thrown.
	 */
	private void saveToFile(String fName, String mValue) {
		try {
			FileOutputStream fos = this.openFileOutput(fName,
					Context.MODE_APPEND);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			try {
				out.write(mValue + "\r\n");
				out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable t) {
			Toast.makeText(this, "Exception: " + t.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void updateProgress(int progress) {
		// Mise à jour de la barre de progression
		((ProgressBar) findViewById(R.id.pbreco)).setProgress(progress);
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

	final void openPerf() {
		final Intent i = new Intent(this, Perf.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_attention);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getResources().getString(R.string.attention));
		ab.setDisplayHomeAsUpEnabled(true); // FLECHE POUR REVENIR SUR LA MAIN ACTIVITY

		// Récupère les préférences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Ouvrir mots.txt
		InputStream is = this.getResources().openRawResource(R.raw.mots);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		if (is != null) {
			// Si il y a un fichier, remplit
			try {
				String line;

				while ((line = br.readLine()) != null) {
					words.add(line);
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Ouvrir nonmots.txt
		is = this.getResources().openRawResource(R.raw.nonmots);
		br = new BufferedReader(new InputStreamReader(is));

		if (is != null) {
			// Si il y a un fichier, remplit
			try {
				String line;

				while ((line = br.readLine()) != null) {
					nonWords.add(line);
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		wordView = (TextView) findViewById(R.id.mot);

		// Premier mot au hasard
		Random rnd2 = new Random();
		// On a fresh start the first item is always a word; the restored state below may replace
		// it.
		currentIndex = rnd2.nextInt(words.size());
		isWordTurn = 1;

		// Pour la vitesse de réponse
		startTime = System.currentTimeMillis();

		// Restoring keeps the item on screen and the running totals, but startTime was just reset,
		// so time spent before recreation drops out of the current trial.
		if (icicle != null) {
			trialCount = icicle.getInt("nCounter");
			totalTime = icicle.getLong("totalTR");
			currentIndex = icicle.getInt("rand2");
			isWordTurn = icicle.getInt("bonneReponse");
		}

		// The shown-item record restarts with only the current item, so items seen before
		// recreation can appear again.
		if (isWordTurn == 1) {
			wordView.setText((String) words.get(currentIndex));
			shownWords[0] = currentIndex;
			shownWordCount = 1;
			shownNonWordCount = 0;
		} else {
			wordView.setText((String) nonWords.get(currentIndex));
			shownNonWords[0] = currentIndex;
			shownWordCount = 0;
			shownNonWordCount = 1;
		}

		final Button oButton = (Button) findViewById(R.id.OuiButton);
		oButton.setEnabled(true);
		final Button nButton = (Button) findViewById(R.id.NonButton);
		nButton.setEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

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
		outState.putInt("nCounter", trialCount);
		outState.putLong("totalTR", totalTime);
		outState.putInt("rand2", currentIndex);
		outState.putInt("bonneReponse", isWordTurn);
	}

	/**
	 * Non is correct only while a non-word is shown; otherwise the press does nothing and the
	 * clock keeps running.
	 */
	public void repNon(View button) {
		if (isWordTurn == 0) {
			handleAnswer(0);
		}
	}

	/**
	 * Oui is correct only while a word is shown.
	 */
	public void repOui(View button) {
		if (isWordTurn == 1) {
			handleAnswer(1);
		}
	}
}
