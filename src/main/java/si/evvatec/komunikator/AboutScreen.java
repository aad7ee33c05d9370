/*
 * Shows the about screen: newInstance creates the fragment and onCreateView inflates the
 * screen_about layout as its view.
 */
package si.evvatec.komunikator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * About screen: the app's title and description.
 */
public class AboutScreen extends Fragment {

	public static AboutScreen newInstance() {
		return new AboutScreen();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.screen_about, container, false);
	}
}
