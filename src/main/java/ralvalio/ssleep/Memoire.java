/*
 * Runs a vocabulary memory test. On creation it reads word pairs from a raw text resource and
 * shows the first word of the current pair. Each press of OK compares the typed answer with a
 * chosen column of that pair, ignoring case and accents, counts it as correct or wrong and moves
 * an index along the list. After the last pair the button is disabled, a completion counter is
 * incremented in the default shared preferences, the percentage score is appended to the notes
 * file and a dialog offers two follow-up actions. The index and the counters survive recreation
 * through the saved instance state.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Memoire extends AppCompatActivity {
  /**
   * Each element is a List of String tokens from one resource line: token 0 is the word shown and
   * token pairColumn is the expected answer.
   */
  private List pairs = new ArrayList();

  private TextView wordView;
  private EditText answerField;


  /**
   * Position of the pair being asked; it equals pairs.size() once every pair has been answered.
   */
  private int currentIndex = 0;
  private SharedPreferences preferences;
  /**
   * Read once in onCreate from the "PairesCol" preference, 1 by default, so the answer is the
   * second token unless that preference is set.
   */
  private int pairColumn;
  private int correctCount=0;
  private int wrongCount=0;



 // shorthand helper for formatting dates
  private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  /**
   * Minute precision, so notes entries written from this screen carry no seconds.
   */
  private String formatDate(final Date date) {
    return dateTimeFormat.format(date); }

  private void updateProgress(int progress) {
    ProgressBar pBar = (ProgressBar) findViewById(R.id.pbreco);
    pBar.setProgress(progress); }

  /**
   * Opens the file in append mode, so each call adds one CRLF-terminated line. The finally block
   * closes the writer even if the write fails, and any error is shown as a toast instead of being
   * thrown.
   */
  private void writeToFile(String fileName, String data) {
    try {
      FileOutputStream fos = openFileOutput(fileName, Context.MODE_APPEND);
      OutputStreamWriter os = new OutputStreamWriter(fos);
      try {
        os.write(data + "\r\n");
        os.flush();
      } finally {
        os.close();
      }
    } catch (Throwable t) {
      Toast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();
    }
  }

  private String getWord(int index) { return (String) ( (List) pairs.get(index) ).get(0);
  }

  /**
   * A line with fewer than pairColumn + 1 tokens makes List.get throw IndexOutOfBoundsException
   * here.
   */
  private String getAnswer(int index) {return (String) ( (List) pairs.get(index) ).get(pairColumn);
  }

  private void openExplications() {
    Intent intent = new Intent(this, Explications.class);
    startActivity(intent);
  }

  private void openContact() {
    Intent intent = new Intent(this, Contact.class);
    startActivity(intent);
  }

  private void openPro(){
    Intent intent = new Intent(this, Pro.class);
    startActivity(intent);
  }

  private void openApropos() {
    Intent intent = new Intent(this, Apropos.class);
    startActivity(intent);
  }

  private void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
  }

  final void openApprentissage() {
    Intent intent = new Intent(this, Apprentissage.class);
    startActivity(intent);
  }
  final void  openAttention() {
    Intent intent = new Intent(this, Attention.class);
    startActivity(intent);
  }
  private void openPerf(){
    Intent intent = new Intent(this, Perf.class);
    startActivity(intent);
  }


  public void checkReponse(View view) { // next word


    String reponse = (answerField.getText().toString().toLowerCase());
    String repmemo = (getAnswer(currentIndex).toLowerCase()); // remove accentuation for comparison



    // NFD splits an accented letter into its base letter plus a combining mark, and removing \p{M}
    // drops those marks, so a typed "ete" matches a stored "Été" once both sides are lowercased.
    if (Normalizer.normalize(reponse,Normalizer.Form.NFD).replaceAll("\\p{M}","").equals(Normalizer.normalize(repmemo,Normalizer.Form.NFD).replaceAll("\\p{M}",""))){
      correctCount=correctCount +1;

    }
    else {
      wrongCount=wrongCount+1;
    }
    currentIndex = currentIndex + 1;

    // Computed after the increment: with 10 pairs, the first answer sets the bar to 100 * 2 / 10 =
    // 20.
    updateProgress(100 * (currentIndex + 1) / pairs.size());
    if (currentIndex < pairs.size()) {

      answerField.setHint("");
      wordView.setText(getWord(currentIndex)); // next word
      answerField.setText(""); // empty answer field
    }
    else {
      // The list is done: OK stays disabled, so no answer is checked past the last word.
      view.setEnabled(false);
      // Counts finished runs in the default shared preferences, not in the activity-private ones.
      int completedRuns = preferences.getInt("nbApprentissage", 0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("nbApprentissage", (completedRuns+1));
      editor.apply();
      if ((correctCount+wrongCount)>0){
      // Integer division truncates: 2 correct out of 3 gives 200 / 3 = 66.
      int score = (100 * (correctCount) / (correctCount+wrongCount));
      String currentDate = formatDate(new Date()); // Stopping time
      String mode="TEST_MEMO";
      // One line of three comma-separated fields: the finish time, the mode tag and the score.
      String entry = currentDate + "," + mode + "," + score;
      writeToFile(getResources().getString(R.string.NOTES), entry); // record performance

        String perf = (getResources().getString(R.string.yourPerf)+score+"%");
        AlertDialog.Builder builder = new AlertDialog.Builder(Memoire.this);
        builder.setMessage(R.string.texte63);
        builder.setCancelable(true);
        builder.setTitle(perf);
        // Both buttons get listeners built with this activity; because the dialog is cancelable,
        // it can also be dismissed without running either listener.
        builder.setPositiveButton(R.string.reapprentissage, new MemoireDialogYesListener(this));
        builder.setNegativeButton(
                R.string.attention, new MemoireDialogNoListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_memoire);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(getResources().getString(R.string.memoire));
    actionBar.setDisplayHomeAsUpEnabled(true);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    pairColumn = preferences.getInt("PairesCol", 1);
    InputStream fis = getResources().openRawResource(R.raw.paires);
    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

    if (fis != null) {
      String line;

      try {
        while ((line = reader.readLine()) != null) { // read all pairs to incremental list
          // Tokens are split on single spaces, so two consecutive spaces produce an empty token
          // that shifts every later column.
          String[] paire = line.split(" ");
          List<String> item = new ArrayList<String>();
          for (int i = 0; i < paire.length; i++) {
            item.add(paire[i]); }
          pairs.add(item);
        }
        fis.close(); } catch (IOException e) {
        e.printStackTrace();
      }
    }


    wordView = (TextView) findViewById(R.id.mot);
    answerField = (EditText) findViewById(R.id.instance);

    // Without this, recreating the activity would restart the test from the first pair with zero
    // counts; the pair list itself is simply read again from the resource.
    if (savedInstanceState != null) {
      currentIndex = savedInstanceState.getInt("nCounter");
      correctCount = savedInstanceState.getInt("repOK");
      wrongCount = savedInstanceState.getInt("repKO");
    }

    // After the last answer currentIndex is pairs.size(): the last word stays shown and OK stays
    // disabled. An empty resource throws here.
    wordView.setText( (String) ( (List) pairs.get(Math.min(currentIndex, pairs.size() - 1)) ).get(0) );

    Button btnOk = (Button) findViewById(R.id.OkButton);
    // Keeps OK disabled after recreation if the test was already finished.
    btnOk.setEnabled(currentIndex < pairs.size());




  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      // These three entries each start MainActivity as a new activity rather than finishing this
      // one.
      case android.R.id.home: openMainActivity(); break; // if back arrow selected in toolbar
      case  R.id.homeAsUp: openMainActivity(); break; // if back arrow selected in toolbar
      case R.id.accueil: openMainActivity(); break;
      case R.id.explications: openExplications(); break;
      case R.id.historique: openPerf(); break;
      case R.id.contact: openContact(); break;
      case R.id.pro: openPro(); break;
      case R.id.apropos: openApropos(); break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.

    savedInstanceState.putInt("nCounter", currentIndex);
    savedInstanceState.putInt("repOK",correctCount);
    savedInstanceState.putInt("repKO",wrongCount);
  }


}
