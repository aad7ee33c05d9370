/*
 * Tests moving between MainActivity's screens. The sliding menu opens from the home button and
 * swaps the fragment in fragment_container, which also sets the action bar title. The static
 * screens (Other apps, About) are tested from the menu, and About also on its own across a
 * recreate. Tapping a notification brings MainActivity forward on the Messages or Call history
 * screen. Back returns to the dial pad before leaving, and exit stops the engine and the service.
 * current() and title() read back which screen is shown.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class NavigationTest extends AppTestSupport {

	/**
	 * Returns the fragment that currently fills the main container, which is the screen the user
	 * sees.
	 */
	private static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * The title may be a Spanned (see StartTest), so it is turned into a plain String for
	 * comparison.
	 */
	private static String title(MainActivity main) {
		return main.getActionBar().getTitle().toString();
	}

	@Test
	public void homeOpensTheMenuAndAnEntrySwapsTheScreen() {
		MainActivity main = signedInMain();
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(main.getSlidingMenu().isMenuShowing());
		ListView entries = ((SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.slidingmenumain)).getListView();
		// Seven entries. The index passed to openFromMenu is a position in this list: 2 is call
		// history, 3 messages, 4 consumption, 5 other apps and 6 about.
		assertEquals(7, entries.getAdapter().getCount());
		assertEquals("Consumption", ((TextView) row(entries, 4).findViewById(R.id.row_title)).getText().toString());

		// No row view is passed; the menu reacts to position 2 alone, then closes and swaps the
		// screen.
		entries.performItemClick(null, 2, 2);
		idle();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertTrue(current(main) instanceof HistoryScreen);
		assertEquals("Call history", title(main));
	}

	@Test
	public void otherAppsListsTwelveApps() {
		MainActivity main = signedInMain();
		OtherAppsScreen screen = (OtherAppsScreen) openFromMenu(main, 5);
		assertEquals("Other apps", title(main));
		int[] logos = { R.id.mojtelekomlogoabout, R.id.prvapomoclogoabout, R.id.integrallogoabout, R.id.sioltvinlogoabout,
				R.id.siolboxdaljineclogoabout, R.id.mojpluslogoabout, R.id.rokovniklogoabout, R.id.organiziramlogoabout,
				R.id.pecamlogoabout, R.id.pijemodgovornologoabout, R.id.dogajalogoabout, R.id.dajverlogoabout };
		// isShown() requires the logo and all its ancestors to be visible, so each logo must
		// really be on screen.
		for (int logo : logos) {
			assertTrue(screen.getView().findViewById(logo).isShown());
		}
		assertEquals(main.getString(R.string.dajvertitle), ((TextView) screen.getView().findViewById(R.id.dajvertextabout)).getText().toString());
	}

	@Test
	public void aboutOpensFromTheMenuAndOnItsOwn() {
		MainActivity main = signedInMain();
		AboutScreen screen = (AboutScreen) openFromMenu(main, 6);
		assertEquals("About", title(main));
		assertEquals(main.getString(R.string.komunikatordesc), ((TextView) screen.getView().findViewById(R.id.komunikatortextabout)).getText().toString());

		ActivityController<AboutScreenActivity> about = Robolectric.buildActivity(AboutScreenActivity.class).setup();
		assertTrue(about.get().findViewById(R.id.komunikatortextabout).isShown());
		// After a recreate the content view must still hold exactly one child, so the layout must
		// not be added a second time.
		about.recreate();
		assertEquals(1, ((ViewGroup) about.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void notificationsBringMainToMessagesAndHistory() {
		// The call is hung up before it is answered, which leaves a missed-call notification next
		// to the message one.
		startService().receiveMessage("sip:041555666@sip.provider.example", "Živjo");
		engine().getSipService().getSipStack().receiveCall("sip:041555666@sip.provider.example");
		idle();
		// started() returns the CallScreenActivity that the application launched for the call.
		CallScreenActivity call = started(org.robolectric.RuntimeEnvironment.getApplication(), CallScreenActivity.class);
		engine().getSipService().getSipStack().hangUp(org.doubango.ngn.sip.NgnAVSession.getSession(call.getIntent().getLongExtra("SipSession", 0)));
		idle();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		// Opening the Messages screen from its notification also removes that notification.
		open(main, tapped(R.drawable.stat_notify_sms));
		assertTrue(current(main.get()) instanceof SmsHistoryScreen);
		assertEquals("Messages", title(main.get()));
		assertFalse(notificationIcons().contains(R.drawable.stat_notify_sms));

		open(main, tapped(R.drawable.stat_notify_missed_call));
		assertTrue(current(main.get()) instanceof HistoryScreen);
		assertEquals("Call history", title(main.get()));
	}

	/** The activity comes to the front with the tapped notification's intent. */
	private static void open(ActivityController<MainActivity> main, Intent intent) {
		// Pause, new intent, then resume is how the system brings a running activity forward with
		// the intent from the tapped notification.
		main.pause().newIntent(intent).resume();
		idle();
	}

	/**
	 * Finds the first posted notification whose small icon is the given drawable and returns the
	 * intent saved in its PendingIntent. It throws if no such notification exists.
	 */
	private Intent tapped(int icon) {
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (n.getSmallIcon().getResId() == icon) {
				return shadowOf(n.contentIntent).getSavedIntent();
			}
		}
		throw new AssertionError("no notification");
	}

	@Test
	public void backReturnsToTheDialPadThenLeaves() {
		MainActivity main = signedInMain();
		// After another screen is opened, the first back press returns to the dial pad and the
		// second one finishes MainActivity.
		openFromMenu(main, 1);
		main.onBackPressed();
		idle();
		assertTrue(current(main) instanceof PhoneScreen);
		assertEquals("Phone", title(main));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitStopsEngineAndService() {
		MainActivity main = signedInMain();
		// The exit item stops the engine, unregisters and stops NativeService, then finishes the
		// activity.
		shadowOf(main).clickMenuItem(R.id.exit);
		assertFalse(engine().isStarted());
		assertFalse(engine().getSipService().isRegistered());
		assertEquals(NativeService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
