/*
 * Tests how NativeService reacts to SIP stack events. Registration state must show in the
 * notification icon and in the "registered" preference. A lost connection must stop registration,
 * and the service's own poll must register again within eight seconds of wall time. An incoming
 * call must open CallScreenActivity with the call type and session id while the ring tone plays,
 * and a second call must be refused. An incoming message must be stored as "incoming-fresh" under
 * the sender's national number with the contact's name. startService() returns the stack object
 * used to inject calls and messages.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.doubango.ngn.services.impl.NgnSoundService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import si.evvatec.komunikator.db.DbAdapter;

public class NativeServiceTest extends AppTestSupport {
	/**
	 * Reads the flag from KomunikatorPreferences; false when it was never written.
	 */
	private boolean registeredPreference() {
		return context.getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE).getBoolean("registered", false);
	}

	@Test
	public void registrationStateShowsInTheAppNotification() {
		startService();
		engine().getSipService().unRegister();
		idle();
		assertEquals(java.util.Arrays.asList(R.drawable.presence_offline), notificationIcons());
		assertFalse(registeredPreference());
		// With no active network, sendRegister() refuses and returns false before any registration
		// is tried.
		network(null, 0);
		assertFalse(service.get().sendRegister());
		network("WIFI", ConnectivityManager.TYPE_WIFI);

		assertTrue(service.get().sendRegister());
		idle();
		assertEquals(java.util.Arrays.asList(R.drawable.presence_online), notificationIcons());
		assertTrue(registeredPreference());
	}

	@Test
	public void connectivityLossStopsTheStackAndThePollRegistersAgain() throws Exception {
		startService();
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// The network info travels in EXTRA_NETWORK_INFO, as it does in the framework's own
		// connectivity broadcast.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		idle();
		assertFalse(engine().getSipService().isRegistered());

		// The re-registration poll runs on real time, not on the paused looper, so the test sleeps
		// in 100 ms steps for up to 8000 ms.
		long deadline = System.currentTimeMillis() + 8000;
		while (!engine().getSipService().isRegistered() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(engine().getSipService().isRegistered());
	}

	@Test
	public void incomingCallOpensRingingCallScreen() {
		NgnAVSession session = startService().receiveCall("sip:041555666@sip.provider.example");
		idle();

		Intent call = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
		// Type 1 and the session id are passed as extras; NavigationTest later uses the id with
		// NgnAVSession.getSession to find this call.
		assertEquals(1, call.getIntExtra("callType", 0));
		assertEquals(session.getId(), call.getLongExtra("SipSession", -1));
		assertEquals(NgnSoundService.RING_TONE, engine().getSoundService().getTone());
		assertTrue(notificationIcons().contains(R.drawable.stat_sys_phone_call));

		// A second call during this one is hung up and opens no call screen.
		session.acceptCall();
		idle();
		NgnAVSession second = engine().getSipService().getSipStack().receiveCall("sip:041777888@sip.provider.example");
		idle();
		// The second call is terminated straight away, and no call screen is started for it.
		assertEquals(InviteState.TERMINATED, second.getState());
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void incomingMessageIsStoredFreshAndNotified() {
		addContact("Ana Kovač", null, "041 555 666", "2");
		// The sender arrives with an international prefix, yet the row is found under 041555666.
		// The number is therefore normalised before it is stored, and the name is matched against
		// the contact's spaced number.
		startService().receiveMessage("sip:+38641555666@sip.provider.example", "Živjo!");
		idle();

		DbAdapter db = new DbAdapter(context).open();
		Cursor row = db.fetchSmsEntries("041555666");
		assertTrue(row.moveToFirst());
		assertEquals("Ana Kovač", row.getString(row.getColumnIndex("contact_name")));
		assertEquals("incoming-fresh", row.getString(row.getColumnIndex("com_result")));
		assertEquals("Živjo!", row.getString(row.getColumnIndex("content")));
		db.close();
		assertTrue(notificationIcons().contains(R.drawable.stat_notify_sms));
	}
}
