package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestSupport {

	@Test
	public void firstStartShowsDialPadAndAsksForSignIn() {
		assertTrue(context instanceof Komunikator);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(main.getSupportFragmentManager().findFragmentByTag("phone_screen").isVisible());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals("Phone", main.getActionBar().getTitle().toString());

		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PreferencesScreen.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(MainActivity.PICK_CREDENTIALS_REQUEST, request.requestCode);
		assertTrue(request.intent.getBooleanExtra("isAutoCall", false));
	}
}
