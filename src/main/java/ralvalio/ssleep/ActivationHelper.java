/*
 * Gives each installation a random UUID stored in an app-private file, stores a one-month
 * activation end date in the default shared preferences, and checks entered codes against the
 * cached id. getInstallationId has to run before checkCode, because checkCode reads the static id
 * that it caches. isUnlocked passes the stored "pwd" preference through checkCode and treats only
 * a positive result as unlocked.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class ActivationHelper {

	/**
	 * Set after the first successful read and shared with checkCode.
	 */
	private static String installationId = null;

	/**
	 * Synchronized, so two first calls cannot each write a different id to the file.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				installationId = readInstallationFile(installation);
			} catch (Exception e) {
				// Any I/O failure is rethrown unchecked and leaves the cache null, so the next
				// call tries again.
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file, which holds one UUID string, is read into a single array.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
	
	public static boolean isUnlocked(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String codeVerrou = sharedPref.getString("pwd", "");
		int result = checkCode(codeVerrou, context);
		return (result > 0);
	}
	
	public static void setActivationDate(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String date = sharedPref.getString("DateFinActivation", "");
		
		// The end date is written only once, one calendar month after the first call, as
		// day/month/four-digit year; later calls keep it.
		if (date.length() == 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, 1);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			date = dateFormat.format(cal.getTime());
					
			SharedPreferences.Editor editor = sharedPref.edit(); 
			editor.putString("DateFinActivation", date);
			editor.apply();
		}
	}
	
	public static int checkCode(String enteredCode, Context context) {
		int secondsInMonth = 0;
		boolean valid = true;
		if (enteredCode.length() != 0) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String storedCode = sharedPref.getString("pwd", "");
			if (!storedCode.isEmpty() && (storedCode.charAt(0) == enteredCode.charAt(0))) {	//Stored code starts with the same character
				// -1 fails the result > 0 test in isUnlocked.
				secondsInMonth = -1;
			} else {
				// Each digit is derived from the installation id read backwards; every third position is not checked
				for (int i=0;i<enteredCode.length();i++) {
					// The expected digit at position i is the character code of the i-th character
					// from the end of the uppercased id, plus i/2, taken modulo 10; for example,
					// 'A' (65) at i = 0 expects 5.
					if ((enteredCode.charAt(i)-'0') != ((installationId.toUpperCase().charAt(installationId.length()-i-1)+i/2) % 10)) {
						if (!(i % 3 == 0)) {
							valid = false;
							break;
						}
					}
				}
			
				if (valid) {
					// The result is built from the unchecked digits at positions 3, 6 and 9, read
					// as a three-digit number; for example, digits 2, 0 and 5 give 205.
					secondsInMonth = 100*Integer.valueOf(enteredCode.charAt(3)-'0') + 10*Integer.valueOf(enteredCode.charAt(6)-'0') + Integer.valueOf(enteredCode.charAt(9)-'0');
				}
			}
		}
		return secondsInMonth; 
	}
}
