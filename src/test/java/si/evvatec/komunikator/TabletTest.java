/*
 * Under the sw600dp-land qualifier, MainActivity shows six action bar tabs. The dial pad sits in
 * the left container and the contacts screen in the main one. Selecting a tab swaps only the main
 * container.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "sw600dp-land")
public class TabletTest extends AppTestSupport {

	@Test
	public void tabsInTheActionBarAndDialPadOnTheLeft() {
		MainActivity main = signedInMain();
		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(6, bar.getTabCount());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof PhoneScreen);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactsScreen);

		// Tab 3 opens the consumption screen; idle() lets the fragment swap run before the check.
		bar.selectTab(bar.getTabAt(3));
		AppTestSupport.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConsumptionScreen);
	}
}
