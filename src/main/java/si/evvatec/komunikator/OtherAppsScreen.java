/*
 * Shows the other apps screen: newInstance creates the fragment and onCreateView inflates the
 * screen_other_apps layout as its only view.
 */
package si.evvatec.komunikator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the operator's other applications, each with its logo and a short text.
 */
public class OtherAppsScreen extends Fragment {

	public static OtherAppsScreen newInstance() {
		return new OtherAppsScreen();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.screen_other_apps, container, false);
	}
}
