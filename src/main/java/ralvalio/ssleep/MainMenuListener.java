/*
 * Sends popup menu clicks to the main activity: three items open other screens, and three start a
 * numbered program. Only those six item ids count as consumed, and any other id returns false, so
 * the menu treats it as unhandled.
 */
package ralvalio.ssleep;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public class MainMenuListener implements PopupMenu.OnMenuItemClickListener {
	Context context;
	MainActivity activity;
	
	public MainMenuListener(Context c, MainActivity act)
	{
		context = c;
		activity = act;
	}
	
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	boolean consumed = true;
    	
    	if(item.getItemId() == R.id.id_memo1) {
            activity.openApprentissage();
    	}
        else if(item.getItemId() == R.id.id_memo2) {
            activity.openMemoire();
        }
        else if(item.getItemId() == R.id.id_prog1) {
        	activity.startProgram(1);
        }
        else if(item.getItemId() == R.id.id_prog4) {
            activity.startProgram(4);
        }
	    else if(item.getItemId() == R.id.id_prog2) {
	        activity.startProgram(2);
	    }
        else if(item.getItemId() == R.id.id_prog5) {
	        // The id_prog5 item opens a screen rather than starting a program.
	        activity.openBerceuse();
        }  
	    else
	    	consumed = false;

    	return consumed;
    }
}
