/*
 * Base for the app's Robolectric tests. Before each test it clears the engine instance and the
 * session list, registers the contacts provider stub and gives the device an active Wi-Fi network.
 * Its helpers drive the app through its own screens: a test usually calls signIn or startService
 * first, then opens MainActivity and a screen through openFromMenu. It reads results from list
 * rows, notifications or the history database. A service a test starts is kept in a field so the
 * @After method destroys it. Tests that need the portal start one separate server process per JVM.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import si.evvatec.komunikator.db.DbAdapter;
import stubs.device.ContactsProvider;
import stubs.web.OperatorWebServer;

/**
 * What the tests share: the device (contacts provider, an active network) as the start sets it up,
 * a fresh engine for each test, and the user's steps through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	/**
	 * Credentials that signIn enters by default; ConsumptionTest expects the server to accept this
	 * pair and to reject another password.
	 */
	protected static final String USER = "38641123456";
	protected static final String PASSWORD = "geslo123";

	protected Context context;

	/**
	 * Static so one server process serves every test class in the JVM; null until the first start.
	 */
	private static Process sOperatorWebServer;

	/**
	 * Starts the portal and directory stand-in (stubs.web.OperatorWebServer) as a process of its own,
	 * a server apart from the device, and waits until it answers. It ends with this JVM.
	 */
	public static synchronized void startOperatorWebServer() throws Exception {
		// Only the first caller launches the process, using this JVM's java binary and class path
		// so the server class is found. Later callers go straight to waiting for the port.
		if (sOperatorWebServer == null) {
			sOperatorWebServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), OperatorWebServer.class.getName())
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		}
		// Tries a connection to loopback port 443 every 100 ms for up to 20 seconds. The first
		// accepted connection means the server is listening; after the deadline the last connect
		// error is rethrown.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (java.net.Socket socket = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), 443)) {
				return;
			} catch (java.io.IOException notYet) {
				if (System.currentTimeMillis() > deadline) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}

	@Before
	public void setUpDevice() {
		// Robolectric keeps static state between tests; a real process starts with none.
		ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
		((List<?>) ReflectionHelpers.getStaticField(NgnAVSession.class, "sSessions")).clear();
		context = RuntimeEnvironment.getApplication();
		// With the stub registered under the contacts authority, the app's contact queries and
		// addContact's inserts go to the same provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Every test starts online on Wi-Fi; network(null, ...) leaves the device with no active
		// network.
		network("WIFI", ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Set by startService so stopService can destroy it after the test. JUnit makes a new instance
	 * for each test, so it is null in tests that never start the service.
	 */
	protected ServiceController<NativeService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Signs in, then starts the service as MainActivity does on RESULT_OK. */
	protected NgnSipStack startService() {
		signIn(USER, PASSWORD);
		// create followed by startCommand(0, 1) starts the service with no flags and start id 1;
		// idle then runs what it posted to the main looper before the stack is read.
		service = Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
		idle();
		return engine().getSipService().getSipStack();
	}

	/** The icons of the notifications showing now, one a kind. */
	protected List<Integer> notificationIcons() {
		// One entry per notification the shadow manager holds, each the resource id of its small
		// icon.
		List<Integer> icons = new ArrayList<Integer>();
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			icons.add(n.getSmallIcon().getResId());
		}
		return icons;
	}

	protected void network(String typeName, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (typeName != null) {
			// The factory call takes no type name, so mTypeName is set by reflection; a null
			// typeName leaves info null and so no active network.
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", typeName);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	protected static void idle() {
		// Runs every task queued on the main looper, so UI work posted by clicks and callbacks is
		// done before a test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms for up to 10 seconds and runs the looper before each check, so
		// results that background threads post get delivered; on timeout the test fails.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached");
	}

	protected static Engine engine() {
		return (Engine) Engine.getInstance();
	}

	/** Fills in and saves the sign-in screen as a user does. */
	protected PreferencesScreen signIn(String user, String password) {
		// setup runs create, start and resume, so the fields exist before they are filled; idle
		// lets the work posted by the save click finish.
		PreferencesScreen screen = Robolectric.buildActivity(PreferencesScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.editUsername)).setText(user);
		((EditText) screen.findViewById(R.id.editPassword)).setText(password);
		screen.findViewById(R.id.saveCredentials).performClick();
		idle();
		return screen;
	}

	protected MainActivity signedInMain() {
		signIn(USER, PASSWORD);
		// MainActivity is built only after signing in, so it starts with the credentials saved.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens a screen from the sliding menu (0 phone ... 6 about) and returns it. */
	protected static Fragment openFromMenu(MainActivity main, int position) {
		// Opens the menu first, as a user would, then clicks the row. The caller gets whatever
		// fragment is then in fragment_container and casts it to the screen it expects.
		main.toggleSlidingMenu();
		SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.slidingmenumain);
		ListView list = menu.getListView();
		// No row view is passed, and position doubles as the row id.
		list.performItemClick(null, position, position);
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * numbersAndTypes alternates a number and its Phone.TYPE code as strings, e.g. "041 555 666",
	 * "2" adds one mobile number; an odd count throws on the missing type. The contact id is the
	 * last path segment of the inserted uri.
	 */
	protected long addContact(String name, byte[] photo, String... numbersAndTypes) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// photo may be null for a contact without one.
		contact.put(Photo.PHOTO, photo);
		Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		long id = Long.parseLong(uri.getLastPathSegment());
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, numbersAndTypes[i]);
			phone.put(Phone.TYPE, Integer.parseInt(numbersAndTypes[i + 1]));
			context.getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
		return id;
	}

	/** The item a long press on row position of the list brings up in the context menu. */
	protected static MenuItem contextItem(ListView list, int position, int itemId) {
		// Carries the row position and the adapter's id for it, as a real long press would. The
		// item hands this info out so the screen's onContextItemSelected can tell which row was
		// chosen.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
				list.getAdapter().getItemId(position));
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** Writes a history entry as the app's screens and service do. */
	protected long entry(String number, String name, String type, String result, String content) {
		// Opens and closes its own DbAdapter, so the entry is in the database before a screen
		// opens.
		DbAdapter db = new DbAdapter(context).open();
		long id = db.createEntry(number, name, type, result, content);
		db.close();
		return id;
	}

	protected static View row(ListView list, int position) {
		// Builds a fresh view with no recycled one, so it shows the adapter's current data for
		// that position.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The position of the row whose text view id shows the name, or -1. */
	protected static int position(ListView list, int id, String name) {
		// The text must match exactly; the first matching row wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i), id).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Builds the activity that from (an activity or the application) started last, checking its type. */
	protected static <T extends Activity> T started(ContextWrapper from, Class<T> type) {
		// Pops the next started intent from the shadow, asserts its class, then builds and sets up
		// that activity with the same intent. If nothing was started, intent is null and the call
		// throws.
		Intent intent = ((ShadowContextWrapper) Shadow.extract(from)).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
