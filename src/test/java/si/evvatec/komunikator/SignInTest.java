/*
 * Tests the sign-in screen (PreferencesScreen) and how MainActivity handles its result. A good
 * sign-in must register, write the SIP identity and STUN server into the engine configuration,
 * post a notification showing the presence icon and network type, and finish with RESULT_OK.
 * MainActivity then starts NativeService. Further tests cover the fixed-line profile, an empty
 * field, no network, mobile data only when allowed, a wrong password, cancelling with back, and
 * signing out from the menu. configured() and registeredPreference() read back what sign-in
 * stored.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestSupport {

	/**
	 * Reads an entry from the engine's configuration service; null when it is not set.
	 */
	private String configured(String entry) {
		return engine().getConfigurationService().getString(entry, null);
	}

	private boolean registeredPreference() {
		return context.getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE).getBoolean("registered", false);
	}

	@Test
	public void signInRegistersNotifiesAndReturnsOkToMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PreferencesScreen screen = signIn(USER, PASSWORD);

		assertTrue(engine().getSipService().isRegistered());
		assertTrue(registeredPreference());
		assertEquals("sip:" + USER + "@sip.provider.example", configured(NgnConfigurationEntry.IDENTITY_IMPU));
		assertEquals("voip.provider.example", configured(NgnConfigurationEntry.NATT_STUN_SERVER));
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(R.drawable.presence_online, notification.getSmallIcon().getResId());
		// The content text is the active network's type name in parentheses.
		assertEquals("(WIFI)", shadowOf(notification).getContentText());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());

		// The result is delivered by hand because Robolectric does not return it by itself; on
		// RESULT_OK MainActivity starts NativeService.
		main.onActivityResult(MainActivity.PICK_CREDENTIALS_REQUEST, Activity.RESULT_OK, null);
		assertEquals(NativeService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fixedLineProfileUnlessElevenCharactersStartingWith386() {
		// This nine-character user name does not fit the eleven-character pattern starting with
		// 386, so it gets the fixed-line domain in its identity and isFix is set.
		signIn("014567890", "stacionarni");
		assertEquals("sip:014567890@voip.provider.example", configured(NgnConfigurationEntry.IDENTITY_IMPU));
		assertTrue(context.getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE).getBoolean("isFix", false));
		assertTrue(engine().getSipService().isRegistered());
	}

	@Test
	public void emptyFieldIsRefusedWithWarning() {
		// An empty password is refused with the credentialswarning toast before the engine starts.
		signIn(USER, "");
		assertEquals(context.getString(R.string.credentialswarning), ShadowToast.getTextOfLatestToast());
		assertFalse(engine().isStarted());
	}

	@Test
	public void withoutNetworkNothingRegisters() {
		network(null, 0);
		signIn(USER, PASSWORD);
		// Two toasts appear: nonetwork first and noconnection last, which is why they are checked
		// with different calls.
		assertTrue(ShadowToast.showedToast(context.getString(R.string.nonetwork)));
		assertEquals(context.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
		assertFalse(engine().getSipService().isRegistered());
	}

	@Test
	public void mobileDataOnlyWhenAllowed() {
		// On mobile data, registration is refused until the enableMobile switch is on. It then
		// succeeds, and the icon becomes presence_online_3g.
		network("MOBILE", ConnectivityManager.TYPE_MOBILE);
		signIn(USER, PASSWORD);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.mobilenetworknotallowed)));
		assertFalse(engine().getSipService().isRegistered());

		PreferencesScreen screen = Robolectric.buildActivity(PreferencesScreen.class).setup().get();
		((Switch) screen.findViewById(R.id.enableMobile)).setChecked(true);
		screen.findViewById(R.id.saveCredentials).performClick();
		idle();
		assertTrue(engine().getSipService().isRegistered());
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(R.drawable.presence_online_3g, notification.getSmallIcon().getResId());
	}

	@Test
	public void wrongPasswordShowsWrongCredentialsDialogAndTheRightOneSignsIn() {
		PreferencesScreen screen = signIn(USER, "napacno");
		// A wrong password opens the credentialswrongtitle dialog and keeps the screen open, so
		// the same screen can be submitted again.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.credentialswrongtitle), shadowOf(dialog).getTitle().toString());
		assertFalse(screen.isFinishing());
		assertFalse(engine().getSipService().isRegistered());
		assertFalse(registeredPreference());
		dialog.dismiss();

		((EditText) screen.findViewById(R.id.editPassword)).setText(PASSWORD);
		screen.findViewById(R.id.saveCredentials).performClick();
		idle();
		assertTrue(engine().getSipService().isRegistered());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backCancelsAndMainCloses() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The sign-in screen is built from the request MainActivity recorded, so it carries the
		// same extras.
		PreferencesScreen screen = Robolectric.buildActivity(PreferencesScreen.class,
				shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// A cancelled sign-in makes MainActivity finish.
		main.get().onActivityResult(MainActivity.PICK_CREDENTIALS_REQUEST, Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void signOutFromMenuUnregistersAndOpensSignIn() {
		MainActivity main = signedInMain();
		MenuItem register = new RoboMenuItem(R.id.register);
		// The register item on the dial pad unregisters and asks for sign-in again with isAutoCall
		// false, whereas the first start passes true.
		main.getSupportFragmentManager().findFragmentByTag("phone_screen").onOptionsItemSelected(register);
		idle();

		assertFalse(engine().getSipService().isRegistered());
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PreferencesScreen.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("isAutoCall", true));
	}
}
