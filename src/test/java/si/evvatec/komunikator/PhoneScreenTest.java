/*
 * Tests the dial pad fragment tagged "phone_screen". Key presses type digits, *, # and (on a long
 * press of 0) "+". Delete removes one character, or everything on a long press. A call is refused
 * without sign-in and for an over-long number. An emergency number goes over SIP unless a SIM is
 * present, in which case the native dialer is used. dialPad(), press() and typed() give each test
 * access to the pad's views and text.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class PhoneScreenTest extends AppTestSupport {

	private View dialPad(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("phone_screen").getView();
	}

	private static String typed(View pad) {
		return ((EditText) pad.findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString();
	}

	/**
	 * Clicks the keys in the order given, so "4","1","*","#" type "41*#".
	 */
	private static void press(View pad, int... keys) {
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
	}

	@Test
	public void keysTypeTheNumberAndDeleteRemovesIt() {
		View pad = dialPad(Robolectric.buildActivity(MainActivity.class).setup().get());
		press(pad, R.id.screen_tab_dialer_button_4, R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_star,
				R.id.screen_tab_dialer_button_sharp);
		// A long press on 0 types "+" instead of "0".
		pad.findViewById(R.id.screen_tab_dialer_button_0).performLongClick();
		assertEquals("41*#+", typed(pad));

		press(pad, R.id.screen_tab_dialer_button_del);
		assertEquals("41*#", typed(pad));
		// A long press on delete clears the whole field; a later delete on the empty field leaves
		// it empty.
		pad.findViewById(R.id.screen_tab_dialer_button_del).performLongClick();
		assertEquals("", typed(pad));
		press(pad, R.id.screen_tab_dialer_button_del);
		assertEquals("", typed(pad));
	}

	@Test
	public void callNeedsSignInAndAValidNumber() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View pad = dialPad(main);
		// Without sign-in a call only shows the notregistered toast.
		press(pad, R.id.screen_tab_dialer_button_9, R.id.screen_tab_dialer_button_call);
		assertEquals(context.getString(R.string.notregistered), ShadowToast.getTextOfLatestToast());

		pad = dialPad(signedInMain());
		((EditText) pad.findViewById(R.id.screen_tab_dialer_editText_number)).setText("12345678901");
		press(pad, R.id.screen_tab_dialer_button_call);
		assertEquals(context.getString(R.string.numbervalidation), ShadowToast.getTextOfLatestToast());
		assertEquals("", typed(pad));
	}

	/** A phone with a SIM card in it. */
	@Implements(TelephonyManager.class)
	public static class ShadowSimPresent extends ShadowTelephonyManager {
		@Implementation
		protected boolean hasIccCard() {
			return true;
		}
	}

	@Test
	public void emergencyNumberWithoutSimGoesOverSip() {
		MainActivity main = signedInMain();
		// With no SIM, 112 is placed as a normal SIP call on CallScreenActivity.
		press(dialPad(main), R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_2,
				R.id.screen_tab_dialer_button_call);
		assertEquals(CallScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = ShadowSimPresent.class)
	public void emergencyNumberWithSimGoesToTheNativeDialer() {
		MainActivity main = signedInMain();
		View pad = dialPad(main);
		press(pad, R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_1, R.id.screen_tab_dialer_button_2,
				R.id.screen_tab_dialer_button_call);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// With a SIM, the call is handed to the system as ACTION_CALL on tel:112 rather than
		// opening the app's call screen.
		assertEquals("tel:112", dial.getDataString());
	}
}
