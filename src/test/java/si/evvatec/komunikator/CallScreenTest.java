/*
 * Tests the call screen against the engine's SIP stack stub. A call is either dialled from the
 * phone screen or received through receiveCall, and the stub then answers or hangs it up. The
 * session comes from the SipSession id in the call screen's intent. Each test checks the info
 * text, buttons, markers and session state, and the history rows that callLog reads back.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.sip.NgnSipStack;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import si.evvatec.komunikator.db.DbAdapter;

public class CallScreenTest extends AppTestSupport {

	/**
	 * Read fresh each time because the engine is replaced before every test.
	 */
	private NgnSipStack stack() {
		return engine().getSipService().getSipStack();
	}

	/** Dials the number on the dial pad and returns the call screen that opens. */
	private CallScreenActivity dial(MainActivity main, String number) {
		View phone = main.getSupportFragmentManager().findFragmentByTag("phone_screen").getView();
		((TextView) phone.findViewById(R.id.screen_tab_dialer_editText_number)).setText(number);
		phone.findViewById(R.id.screen_tab_dialer_button_call).performClick();
		// The call click starts CallScreenActivity; started builds it from that intent, and idle
		// lets its startup work run.
		CallScreenActivity call = started(main, CallScreenActivity.class);
		idle();
		return call;
	}

	private CallScreenActivity ring(String remote) {
		stack().receiveCall(remote);
		idle();
		// An incoming call starts the call screen from the application, not from an activity, so
		// its intent is taken from there.
		return started(RuntimeEnvironment.getApplication(), CallScreenActivity.class);
	}

	private static NgnAVSession session(CallScreenActivity call) {
		// -1 is the fallback when the intent carries no session id.
		return NgnAVSession.getSession(call.getIntent().getLongExtra("SipSession", -1));
	}

	private static String info(CallScreenActivity call) {
		return ((TextView) call.findViewById(R.id.view_call_incall_audio_textView_info)).getText().toString();
	}

	private static int color(CallScreenActivity call, int marker) {
		return ((ColorDrawable) call.findViewById(marker).getBackground()).getColor();
	}

	private List<String> callLog() {
		DbAdapter db = new DbAdapter(context).open();
		Cursor rows = db.fetchCallEntries();
		List<String> log = new ArrayList<String>();
		while (rows.moveToNext()) {
			// Each row becomes "number result", e.g. "041555666 outgoing".
			log.add(rows.getString(rows.getColumnIndex("contact_num")) + " " + rows.getString(rows.getColumnIndex("com_result")));
		}
		db.close();
		return log;
	}

	@Test
	public void outgoingCallTriesTalksAndEnds() throws Exception {
		MainActivity main = signedInMain();
		CallScreenActivity call = dial(main, "041 555 666");
		NgnAVSession session = session(call);
		assertEquals(call.getString(R.string.calltrying), info(call));
		// The dialled number reaches the session without its spaces: "041 555 666" gives display
		// name 041555666.
		assertEquals("sip:041555666@sip.provider.example", "sip:" + session.getRemotePartyDisplayName() + "@sip.provider.example");

		stack().answer(session);
		idle();
		// Once answered, the info text turns into a two-digit:two-digit timer; waitFor lets its
		// first tick arrive.
		waitFor(() -> info(call).matches("\\d\\d:\\d\\d"));
		assertTrue(call.findViewById(R.id.view_call_incall_audio_imageButton_hold).isEnabled());
		// A call screen gives back on pause and destroy each reference it takes on create and resume.
		int references = ReflectionHelpers.getField(session, "mRefCount");
		// A second screen for the same session pauses and resumes twice before it is destroyed, so
		// any reference not given back would change the count.
		Robolectric.buildActivity(CallScreenActivity.class, call.getIntent()).setup().pause().resume().pause().stop().destroy();
		assertEquals(references, (int) ReflectionHelpers.getField(session, "mRefCount"));

		stack().hangUp(session);
		idle();
		assertEquals(call.getString(R.string.callended), info(call));
		assertTrue(call.isFinishing());
		// The call leaves one history row, with the number stripped of spaces and the result
		// outgoing.
		assertEquals(List.of("041555666 outgoing"), callLog());
	}

	@Test
	public void holdSpeakerAndKeypadInCall() {
		CallScreenActivity call = dial(signedInMain(), "041555666");
		NgnAVSession session = session(call);
		stack().answer(session);
		idle();
		// The colour a marker takes while its button is on.
		int blue = call.getResources().getColor(R.color.blue_main);

		call.findViewById(R.id.view_call_incall_audio_imageButton_hold).performClick();
		idle();
		assertTrue(session.isLocalHeld());
		// The speaker button is disabled while the call is held; releasing hold enables it again
		// and the session returns to INCALL.
		assertFalse(call.findViewById(R.id.view_call_incall_audio_imageButton_speaker).isEnabled());
		assertEquals(blue, color(call, R.id.view_call_incall_audio_imageButton_hold_marker));
		call.findViewById(R.id.view_call_incall_audio_imageButton_hold).performClick();
		idle();
		assertFalse(session.isLocalHeld());
		assertTrue(call.findViewById(R.id.view_call_incall_audio_imageButton_speaker).isEnabled());
		assertEquals(InviteState.INCALL, session.getState());

		call.findViewById(R.id.view_call_incall_audio_imageButton_speaker).performClick();
		assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(blue, color(call, R.id.view_call_incall_audio_imageButton_speaker_marker));

		call.findViewById(R.id.view_call_incall_audio_imageButton_dtmf).performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		assertTrue(keypad.isShowing());
		View five = keypad.findViewById(R.id.view_dialer_buttons_5);
		// Each digit button shows its letters and has the digit as its tag, which is what sendDTMF
		// is given.
		assertEquals("JKL", ((TextView) five.findViewById(R.id.view_dialer_button_text_textView_text)).getText().toString());
		assertEquals(5, five.getTag());
		assertTrue(call.sendDTMF((Integer) five.getTag()));
	}

	@Test
	public void incomingCallRingsAndIsAnswered() {
		// A mobile number (type 2) that matches the incoming caller, so the screen shows the name
		// instead of the number.
		addContact("Ana Kovač", null, "041 555 666", "2");
		startService();
		CallScreenActivity call = ring("sip:041555666@sip.provider.example");
		assertEquals("Ana Kovač", ((TextView) call.findViewById(R.id.view_call_incall_audio_textView_remote)).getText().toString());
		View pickUp = call.findViewById(R.id.view_call_incall_audio_imageButton_pick);
		assertEquals(View.VISIBLE, pickUp.getVisibility());
		assertEquals(call.getString(R.string.callincoming), info(call));

		pickUp.performClick();
		idle();
		// Answering hides the pick-up button as INVISIBLE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, pickUp.getVisibility());
		assertEquals(InviteState.INCALL, session(call).getState());
		assertEquals(List.of("041555666 incoming"), callLog());
	}

	@Test
	public void callLogNamesEachEnding() {
		startService();
		// An incoming call the remote side ends before it is answered is logged as missed and
		// raises the missed-call notification.
		CallScreenActivity missed = ring("sip:041111111@sip.provider.example");
		stack().hangUp(session(missed));
		idle();
		assertTrue(notificationIcons().contains(R.drawable.stat_notify_missed_call));

		CallScreenActivity rejected = ring("sip:041222222@sip.provider.example");
		// Declining with the hang button logs the call as incoming, not missed.
		rejected.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
		idle();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An outgoing call the remote side ends before it is answered is still logged as outgoing.
		CallScreenActivity unanswered = dial(main, "041333333");
		stack().hangUp(session(unanswered));
		idle();

		List<String> log = callLog();
		// Sorted because the test checks which rows exist, not the order fetchCallEntries returns.
		java.util.Collections.sort(log);
		assertEquals(List.of("041111111 missed", "041222222 incoming", "041333333 outgoing"), log);
	}
}
