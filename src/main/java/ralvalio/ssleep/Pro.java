/*
 * Lets the user unlock the paid features by typing an activation code. onCreate puts the login
 * code taken from the installation id in the toolbar subtitle, and shows the stored expiry date
 * and a status text chosen by ActivationHelper.isUnlocked. checkCode first checks the typed code's
 * length, then asks ActivationHelper how many months it grants. On success it stores the new
 * expiry date and the code in the default shared preferences and updates both views.
 */
package ralvalio.ssleep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Pro extends AppCompatActivity {
    private SharedPreferences preferences;
    private EditText passwordField;
    /**
     * Uppercased last 12 characters of the installation id; a typed code must have exactly this
     * length before it is checked.
     */
    private String loginCode;
    /**
     * Expiry date as dd/MM/yyyy, or empty when no code has been stored.
     */
    String dateFinActivation;
    private TextView statusView;
    private TextView expirationView;

    private void openExplications() {
        Intent open = new Intent(this, Explications.class);
        startActivity(open);
    }

    private void openContact() {
        Intent open = new Intent(this, Contact.class);
        startActivity(open);
    }

    private void openApropos() {
        Intent open = new Intent(this, Apropos.class);
        startActivity(open);
    }

    private void openMain() {
        Intent open = new Intent(this, MainActivity.class);
        startActivity(open);
    }

    private void openPerf() {
        Intent open = new Intent(this, Perf.class);
        startActivity(open);
    }

    /**
     * A positive result from ActivationHelper.checkCode is a number of months; zero or less is a
     * rejection, with -1 meaning the code was already used. The helper is called again each time
     * its result is needed, not once.
     */
    public void checkCode(View v) {
        String attempt=passwordField.getText().toString();
        Toast toast;
        if (attempt.length()!=loginCode.length()) {
            if (attempt.length()<loginCode.length()) {
                toast = Toast.makeText(this.getBaseContext(), "Votre code est trop court ! ", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                toast = Toast.makeText(this.getBaseContext(), "Votre code est trop long ! ", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else if(ActivationHelper.checkCode(attempt,this)>0) {
            SharedPreferences.Editor ed = preferences.edit();
            // The expiry counts from now: a result of 3 gives the date three months ahead, and
            // Calendar clamps the day when the target month is shorter.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH,ActivationHelper.checkCode(attempt,this));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateFinActivation = dateFormat.format(calendar.getTime());
            expirationView.setText(dateFinActivation);
            ed.putString("DateFinActivation", dateFinActivation);
            ed.putString("pwd",attempt);
            ed.apply();
            toast = Toast.makeText(this.getBaseContext(), "Code accepté ! ", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            String textVar = getResources().getString(R.string.texte51b);
            // After success the status shows only texte51b, matching what onCreate shows for an
            // unlocked install.
            statusView.setText(textVar);
        }
        else {
            String erreur;
            if (ActivationHelper.checkCode(attempt, this)==-1) {
                erreur="Code déjà utilisé";
            }
            else {
                erreur="Votre code est erroné ! ";
            }
            Toast toast2 = Toast.makeText(this.getBaseContext(), erreur, Toast.LENGTH_SHORT);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        String textVar = "";

        // barre en haut
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        ab.setTitle(getResources().getString(R.string.ssleeppro));
        ab.setDisplayHomeAsUpEnabled(true);

        String code = new String(ActivationHelper.getInstallationId(this));
        loginCode = code.toUpperCase().substring(code.length()-12,code.length());
        ab.setSubtitle(getResources().getString(R.string.login) + loginCode);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dateFinActivation = preferences.getString("DateFinActivation","");

        // A locked install gets texte51a placed before texte51b; an unlocked one shows texte51b
        // alone.
        if (ActivationHelper.isUnlocked(this))
            textVar = "";
        else
            textVar = getResources().getString(R.string.texte51a);
        textVar = textVar + getResources().getString(R.string.texte51b);

        statusView = (TextView) findViewById(R.id.textView1);
        statusView.setText(textVar);

        expirationView = (TextView) findViewById(R.id.textView);
        expirationView.setText(dateFinActivation);


        textVar = getResources().getString(R.string.texte51c);
        TextView tv = (TextView) findViewById(R.id.textView2);
        tv.setText(textVar);

        passwordField = (EditText) findViewById(R.id.passwd);
        passwordField.setOnTouchListener(new PasswordTouchListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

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
                openPerf();
                break;
            // The pro item does nothing since this is the activation screen; unlike Perf, the main
            // screen is opened with a plain startActivity.
            case R.id.pro:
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
