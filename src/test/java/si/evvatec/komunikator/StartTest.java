/*
 * Checks the first launch. The application object must be Komunikator, the dial pad fragment must
 * be visible with the sliding menu closed, and the title "Phone" must carry one TypefaceSpan.
 * Sign-in must be requested for a result with PICK_CREDENTIALS_REQUEST and isAutoCall true.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import si.evvatec.komunikator.customviews.TypefaceSpan;

public class StartTest extends AppTestSupport {

	@Test
	public void firstStartShowsDialPadAndAsksForSignIn() {
		assertTrue(context instanceof Komunikator);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(main.getSupportFragmentManager().findFragmentByTag("phone_screen").isVisible());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		CharSequence title = main.getActionBar().getTitle();
		assertEquals("Phone", title.toString());
		// Exactly one TypefaceSpan over the whole title, so the font is applied once and covers
		// every character.
		assertEquals(1, ((Spanned) title).getSpans(0, title.length(), TypefaceSpan.class).length);

		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PreferencesScreen.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(MainActivity.PICK_CREDENTIALS_REQUEST, request.requestCode);
		assertTrue(request.intent.getBooleanExtra("isAutoCall", false));
	}
}
