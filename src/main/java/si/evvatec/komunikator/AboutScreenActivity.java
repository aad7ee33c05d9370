/*
 * Hosts the about screen as a fragment that fills the activity's content view, and locks the
 * orientation to landscape when the isTablet resource is true, or to portrait otherwise.
 */
package si.evvatec.komunikator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AboutScreenActivity extends FragmentActivity {
    private boolean isTablet;
    public AboutScreenActivity() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// A recreated activity gets its about screen back from the fragment manager.
		if (savedInstanceState == null) {
			AboutScreen aboutScreen = AboutScreen.newInstance();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, aboutScreen).commit();
		}
        // A change of orientation here can recreate the activity, and the saved-state check above
        // then keeps a second about screen from being added.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
