/*
 * Shows and controls one audio SIP call, whose session is looked up by the id passed in the
 * launching intent. onCreate resolves the session, wires the buttons to session actions (hang up,
 * answer, hold, speaker, DTMF dialpad) and picks a first render state; after that, invite-event
 * broadcasts for this session drive handleSipEvent, which switches among the render methods,
 * starts and stops tones and writes call-log entries through DbAdapter. The flags isInCall,
 * isHangedUp, isTerminated and isInitialized are set by the buttons, onResume and event handling,
 * and together decide which log entry a call gets. A timer refreshes the elapsed time every second
 * while in call or held.
 */
package si.evvatec.komunikator;

import static si.evvatec.komunikator.util.PhoneNumbersUtils.getValidPhoneNumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnTimer;

import si.evvatec.komunikator.customviews.RoundedImageView;
import si.evvatec.komunikator.db.DbAdapter;

/**
 * Call screen activity (audio)
 *
 */
public class CallScreenActivity extends Activity {
	private static final String TAG = CallScreenActivity.class.getCanonicalName();
	/**
	 * Renders an elapsed duration as minutes and seconds, e.g. 75000 ms becomes "01:15".
	 */
	private static final SimpleDateFormat sDurationTimerFormat = new SimpleDateFormat("mm:ss"); 
	static {
		// The elapsed time is a duration, not a time of day, so no time zone offset may shift it.
		sDurationTimerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Registered in onCreate only after a session is found; onDestroy checks for null because an
	 * early finish leaves it unregistered.
	 */
	private BroadcastReceiver mSipBroadCastRecv;
	private ImageButton mBtHangUp;
	private ImageButton mBtPickUp;
	private ImageButton mBtHold;
	private ImageButton mBtSpeaker;
	private ImageButton mBtDialpad;
	private TextView mTvInfo;
	private TextView mTvRemote;
	private LinearLayout mMainLayout;
	private NgnAVSession mSession;
	/**
	 * Set true by onResume and cleared by the first INCALL event, so hold and resume, which report
	 * INCALL again, do not write another log entry.
	 */
	private boolean isInitialized = false;
	/**
	 * True once the session reached INCALL; at termination it separates answered calls, already
	 * logged, from ones that never connected.
	 */
	private boolean isInCall = false;
	/**
	 * Set only by the hang-up button and reset in onResume; at termination it tells a locally
	 * rejected incoming call from a missed one.
	 */
	private boolean isHangedUp = false;
	/**
	 * Guards the termination branch, which runs for both TERMINATING and TERMINATED.
	 */
	private boolean isTerminated = false;
	/**
	 * True only while the answer controls are shown; onKeyDown then leaves volume keys to default
	 * handling.
	 */
	private boolean isRinging = false;	
	private String remotePartyName;
	private View mVHold;
	private View mVDialpad;
	private View mVSpeaker;
	/**
	 * Read from the "callType" extra, 1 when absent; it only selects the first render in onCreate.
	 */
	private int callType;
	private RoundedImageView mAvatar;
	private DbAdapter dbAdapter;

	public static final int DIALOG_DTMF_ID = 1;


	private AudioManager audio;
	private Vibrator vibrator;
	/**
	 * Cast to the app's Engine to reach its sound service and call notifications.
	 */
	private final Engine mEngine = (Engine) Engine.getInstance();
	private final NgnTimer mTimerInCall = new NgnTimer();
	/**
	 * Runs on the timer thread, so the text change is posted to the UI thread.
	 */
	private final TimerTask mTimerTaskInCall = new TimerTask() {
		@Override
		public void run() {
			if(mSession != null && mTvInfo != null){
				// Elapsed time is now minus the session start time, e.g. 90000 ms after start
				// gives "01:30".
				final Date date = new Date(new Date().getTime()-mSession.getStartTime());
				runOnUiThread(new Runnable() {
					public void run() {
						mTvInfo.setText(sDurationTimerFormat.format(date));
					}
				});
			}
		}
	};
	private boolean isTablet;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated layout uses it.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}
		setContentView(R.layout.screen_call);

		callType = getIntent().getIntExtra("callType", 1);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Lets the call screen appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Retrieve the session
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSession = NgnAVSession.getSession(extras.getLong("SipSession"));
		}

		// Returning before registration and database setup means onDestroy finds those fields null
		// and skips them.
		if (mSession == null) {
			Log.e(TAG, "Null session");
			finish();
			return;
		}
		// Holds the session while the screen exists; onDestroy releases this reference and clears
		// the context.
		mSession.incRef();
		mSession.setContext(this);

		// Contact Database
		this.dbAdapter = new DbAdapter(CallScreenActivity.this);
		// Opened once here and closed in onDestroy; handleSipEvent writes call-log entries through
		// it.
		this.dbAdapter.open();

		// Register SIP broadcast listener
		mSipBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleSipEvent(intent);
			}
		};
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		registerReceiver(mSipBroadCastRecv, intentFilter);

		// Views
		mTvRemote = (TextView)findViewById(R.id.view_call_incall_audio_textView_remote);
		mTvInfo = (TextView)findViewById(R.id.view_call_incall_audio_textView_info);

		mBtHangUp = (ImageButton)findViewById(R.id.view_call_incall_audio_imageButton_hang);
		mBtPickUp = (ImageButton)findViewById(R.id.view_call_incall_audio_imageButton_pick);
		mBtHold = (ImageButton)findViewById(R.id.view_call_incall_audio_imageButton_hold);
		mBtDialpad = (ImageButton)findViewById(R.id.view_call_incall_audio_imageButton_dtmf);
		mBtSpeaker = (ImageButton)findViewById(R.id.view_call_incall_audio_imageButton_speaker);
		mAvatar = (RoundedImageView)findViewById(R.id.view_call_incall_audio_imageView_unknown);
		// Photo lookup uses the session's remote party, so it must follow the null check.
		mAvatar.setImageBitmap(getContactPhoto());

		mVHold = findViewById(R.id.view_call_incall_audio_imageButton_hold_marker);
		mVDialpad = findViewById(R.id.view_call_incall_audio_imageButton_dtmf_marker);
		mVSpeaker = findViewById(R.id.view_call_incall_audio_imageButton_speaker_marker);

		mMainLayout = (LinearLayout)findViewById(R.id.callscreen_layout);

		// Fills remotePartyName, which every later log entry uses.
		setContactData();

		// Type 1 shows the answer controls; type 2 shows the trying state; type 3 derives the
		// render from the live session.
		if (callType == 1){
			callPickUpcallRender();
		}

		if (callType == 2){
			callTryingRender();
		}else if (callType == 3){
			// Hold wins over state; with no hold, INPROGRESS shows trying and INCALL shows in
			// call; other states keep the layout defaults.
			if(mSession.isLocalHeld())
				callHoldcallRender();
			if(!mSession.isLocalHeld() && mSession.getState() == InviteState.INPROGRESS)
				callTryingRender();
			if (!mSession.isLocalHeld() && (mSession.getState() == InviteState.INCALL)) {
				callIncallRender();
			}
		}


		mBtHangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSession != null) {
					// Short 50 ms haptic pulse; isHangedUp is read later when the termination
					// event arrives.
					vibrator.vibrate(50);
					mSession.hangUpCall();
					isHangedUp = true;
				}
			}
		});

		mBtPickUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSession != null) {
					vibrator.vibrate(50);
					// The screen does not change here; the INCALL event that follows switches to
					// the in-call render.
					mSession.acceptCall();
				}
			}
		});

		mBtSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSession != null) {
					// The marker follows the app-wide AudioManager state read after the toggle:
					// blue when on, white when off.
					mSession.toggleSpeakerphone();

					if (!Komunikator.getAudioManager().isSpeakerphoneOn()){
						mVSpeaker.setBackgroundResource(R.color.white);
					}
					else{
						mVSpeaker.setBackgroundResource(R.color.blue_main);
					}
				}
			}
		});

		mBtDialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DTMF_ID);
				// Turned back to white by the dialog's dismiss listener.
				mVDialpad.setBackgroundResource(R.color.blue_main);
			}
		});

		mBtHold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSession != null) {
					// The marker flips at once; the held or in-call render comes with the next
					// INCALL event, which checks isLocalHeld.
					if(mSession.isLocalHeld()){
						mSession.resumeCall();
						mVHold.setBackgroundResource(R.color.white);
					}
					else{
						mSession.holdCall();
						mVHold.setBackgroundResource(R.color.blue_main);
					}
				}
			}
		});
	}

	/** Releases the reference that onResume takes. */
	@Override
	protected void onPause() {
		super.onPause();
		if(mSession != null){
			mSession.decRef();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		if(mSession != null){
			// Reattaches the context and takes the reference that onPause releases.
			mSession.setContext(this);
			mSession.incRef();
			final InviteState callState = mSession.getState();

			// Resets the per-visit flags; isInCall is restored below from the current state.
			isInitialized = true;
			isInCall = false;
			isHangedUp = false;

			// Markers are resynced because hold and speaker may have changed while paused.
			if(!mSession.isLocalHeld())
				mVHold.setBackgroundResource(R.color.white);
			else
				mVHold.setBackgroundResource(R.color.blue_main);

			if (!Komunikator.getAudioManager().isSpeakerphoneOn())
				mVSpeaker.setBackgroundResource(R.color.white);
			else
				mVSpeaker.setBackgroundResource(R.color.blue_main);

			// Close the screen if the session is terminated
			if(callState == InviteState.TERMINATING || callState == InviteState.TERMINATED){
				// The checks below match neither terminating state, so nothing else renders before
				// the screen closes.
				finish();
			}

			if(callState == InviteState.INCOMING)
				callPickUpcallRender();

			if(callState == InviteState.INCALL)
				isInCall = true;
		}
	}

	@Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy()");
    	if(mSipBroadCastRecv != null){
	    	unregisterReceiver(mSipBroadCastRecv);
	    	mSipBroadCastRecv = null;
    	}
    	if(mSession != null){
    		// Context is cleared before the reference is dropped so the session no longer points
    		// to this destroyed activity.
    		mSession.setContext(null);
    		mSession.decRef();
    	}

    	if (dbAdapter != null){
    		dbAdapter.close();
    	}

    	if(mTimerInCall != null){
        	// Stops the elapsed-time updates, which would otherwise keep writing to views of a
        	// destroyed activity.
        	mTimerInCall.cancel();
        	mTimerInCall.purge();
    	}

    	// Turns the speakerphone off if it is still on so it does not outlast the call screen.
    	if (mSession != null && Komunikator.getAudioManager().isSpeakerphoneOn()){
    		mSession.toggleSpeakerphone();
    	}

    	super.onDestroy();
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean volChanged = false;

		// When not ringing, volume keys adjust the voice-call stream with the system volume UI and
		// are consumed; other keys return false without reaching super. While ringing every key
		// gets default handling.
		if (!isRinging) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				volChanged = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				volChanged = true;
				break;
			}
		}else{
			volChanged = super.onKeyDown(keyCode, event);
		}

		return volChanged;
	}

	/**
	 * Acts on the session's current state, not on the event's type, so several events in the same
	 * state repeat the same branch.
	 */
	private void handleSipEvent(final Intent intent){
		if(mSession == null){
			Log.e(TAG, "Invalid session object");
			return;
		}

		final String action = intent.getAction();

		// Handle SIP events
		if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
			final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			if(args == null){
				Log.e(TAG, "Invalid event args");
				return;
			}

			// Broadcasts for other sessions are ignored.
			if(args.getSessionId() == mSession.getId()){
				final NgnInviteSession.InviteState callState = mSession.getState();

				switch (callState) {
					case INCOMING:{
						// Incoming side starts the ringtone; REMOTE_RINGING below plays ringback
						// on the calling side.
						mEngine.getSoundService().startRingTone();
						break;
					}

					case INPROGRESS:{
						callTryingRender();
						break;
					}

					case REMOTE_RINGING:{
						mEngine.getSoundService().startRingBackTone();
						break;
					}

					case INCALL:{
						// Also reached after hold or resume, so the render and notification follow
						// the hold state.
						if(mSession.isLocalHeld()){
							callHoldcallRender();
							mEngine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_on_hold, getString(R.string.heldcallnotif));

						}else{
							callIncallRender();
							mEngine.refreshAVCallNotif(R.drawable.stat_sys_phone_call, getString(R.string.inacallnotif));
							// Logs the call once per isInitialized period, as outgoing or incoming
							// by the session's direction.
							if (mSession.isOutgoing() && isInitialized)
								dbAdapter.createEntry(getValidPhoneNumber(mSession.getRemotePartyDisplayName()), remotePartyName, "call", "outgoing", "");
							else if (isInitialized){
								dbAdapter.createEntry(getValidPhoneNumber(mSession.getRemotePartyDisplayName()), remotePartyName, "call", "incoming", "");
							}
						}

						// Stops whichever tone was playing once the call connects.
						mEngine.getSoundService().stopRingTone();
						mEngine.getSoundService().stopRingBackTone();

						isInitialized = false;
						isInCall = true;
						break;
					}

					case TERMINATING:
					case TERMINATED:{
						// If terminating from incoming screen add to missed contacts db. A call that
						// ends reports both TERMINATING and TERMINATED; isTerminated keeps the log
						// entries to the first of them.

						if (!isInCall && !mSession.isOutgoing() && !isHangedUp && !isTerminated){
							dbAdapter.createEntry(getValidPhoneNumber(mSession.getRemotePartyDisplayName()), remotePartyName, "call", "missed", "");
							mEngine.showMCNotif(R.drawable.stat_notify_missed_call, getString(R.string.missedcallnotif));
						}
						// If hung up locally before answering add to incoming contacts db
						if (!isInCall && !mSession.isOutgoing() && isHangedUp && !isTerminated){
							dbAdapter.createEntry(getValidPhoneNumber(mSession.getRemotePartyDisplayName()), remotePartyName, "call", "incoming", "");
						}
						// If terminating from trying screen
						if (!isInCall && mSession.isOutgoing() && !isTerminated){
							dbAdapter.createEntry(getValidPhoneNumber(mSession.getRemotePartyDisplayName()), remotePartyName, "call", "outgoing", "");
						}
						callEndcallRender();
						mEngine.getSoundService().stopRingTone();
						mEngine.getSoundService().stopRingBackTone();
						// Stops the elapsed-time updates before the screen finishes.
						mTimerInCall.cancel();
						isTerminated = true;
						finish();
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns false without a session, otherwise the session's result for the DTMF code.
	 */
	boolean sendDTMF(int number){
        if(mSession != null){
        	return mSession.sendDTMF(number);
        }
		return false;
	}

	/**
	 * Only hang-up stays enabled while the call is being set up.
	 */
	private void callTryingRender(){
		isRinging = false;
		mAvatar.setVisibility(View.VISIBLE);
		mBtHangUp.setEnabled(true);
		mBtPickUp.setEnabled(false);
		mBtHold.setEnabled(false);
		mBtSpeaker.setEnabled(false);
		mBtDialpad.setEnabled(false);
		mBtPickUp.setVisibility(View.INVISIBLE);
		mTvInfo.setText(getString(R.string.calltrying));
	}

	/**
	 * Starts the elapsed-time task at once, then every 1000 ms.
	 */
	private void callIncallRender(){
		isRinging = false;
		mAvatar.setVisibility(View.VISIBLE);
		mBtHangUp.setVisibility(View.VISIBLE);
		mBtPickUp.setEnabled(false);
		mBtHold.setEnabled(true);
		mBtSpeaker.setEnabled(true);
		mBtDialpad.setEnabled(true);
		mBtPickUp.setVisibility(View.INVISIBLE);
		mTvInfo.setText(getString(R.string.inacall));
		mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
	}

	/**
	 * Disables every control so nothing can act on the ending session.
	 */
	private void callEndcallRender(){
		isRinging = false;
		mTvInfo.setText(getString(R.string.callended));
		mAvatar.setVisibility(View.VISIBLE);
		mBtHangUp.setEnabled(false);
		mBtPickUp.setEnabled(false);
		mBtHold.setEnabled(false);
		mBtSpeaker.setEnabled(false);
		mBtDialpad.setEnabled(false);
		mBtPickUp.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hold stays enabled so the call can be resumed; speaker and dialpad are disabled while held.
	 */
	private void callHoldcallRender(){
		isRinging = false;
		mTvInfo.setText(getString(R.string.callheld));
		mAvatar.setVisibility(View.VISIBLE);
		mBtHangUp.setVisibility(View.VISIBLE);
		mBtPickUp.setEnabled(false);
		mBtHold.setEnabled(true);
		mBtSpeaker.setEnabled(false);
		mBtDialpad.setEnabled(false);
		mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
		mBtPickUp.setVisibility(View.INVISIBLE);
	}

	/**
	 * The one render that sets isRinging, changing how onKeyDown handles volume keys.
	 */
	private void callPickUpcallRender(){
		isRinging = true;
		mAvatar.setVisibility(View.VISIBLE);
		mBtHangUp.setEnabled(true);
		mBtPickUp.setVisibility(View.VISIBLE);
		mBtPickUp.setEnabled(true);
		mBtHold.setEnabled(false);
		mBtSpeaker.setEnabled(false);
		mBtDialpad.setEnabled(false);
		mTvInfo.setText(getString(R.string.callincoming));
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
        case DIALOG_DTMF_ID: {
                dialog = new Dialog(this);

                // The window feature must be requested before setContentView.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.dialpad_dialog);

                setDialerButtons(dialog);

                dialog.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Resets the dialpad marker set blue by the dialpad button.
						mVDialpad.setBackgroundResource(R.color.white);
					}
				});

                break;
        }
        }
        return dialog;
	}

	/**
	 * Each key is tagged with its TAG constant, which mOnDialerClick turns into the DTMF code; the
	 * letter texts are labels only. Star and sharp use a serif face.
	 */
	private void setDialerButtons(Dialog dialog) {
        View dialerButton1 = dialog.findViewById(R.id.view_dialer_buttons_1);
        dialerButton1.setTag(TAG_1);
        dialerButton1.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton1.findViewById(R.id.view_dialer_button_text_textView_num)).setText("1");
        ((TextView)dialerButton1.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");

        View dialerButton2 = dialog.findViewById(R.id.view_dialer_buttons_2);
        dialerButton2.setTag(TAG_2);
        dialerButton2.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton2.findViewById(R.id.view_dialer_button_text_textView_num)).setText("2");
        ((TextView)dialerButton2.findViewById(R.id.view_dialer_button_text_textView_text)).setText("ABC");

        View dialerButton3 = dialog.findViewById(R.id.view_dialer_buttons_3);
        dialerButton3.setTag(TAG_3);
        dialerButton3.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton3.findViewById(R.id.view_dialer_button_text_textView_num)).setText("3");
        ((TextView)dialerButton3.findViewById(R.id.view_dialer_button_text_textView_text)).setText("DEF");

        View dialerButton4 = dialog.findViewById(R.id.view_dialer_buttons_4);
        dialerButton4.setTag(TAG_4);
        dialerButton4.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton4.findViewById(R.id.view_dialer_button_text_textView_num)).setText("4");
        ((TextView)dialerButton4.findViewById(R.id.view_dialer_button_text_textView_text)).setText("GHI");

        View dialerButton5 = dialog.findViewById(R.id.view_dialer_buttons_5);
        dialerButton5.setTag(TAG_5);
        dialerButton5.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton5.findViewById(R.id.view_dialer_button_text_textView_num)).setText("5");
        ((TextView)dialerButton5.findViewById(R.id.view_dialer_button_text_textView_text)).setText("JKL");

        View dialerButton6 = dialog.findViewById(R.id.view_dialer_buttons_6);
        dialerButton6.setTag(TAG_6);
        dialerButton6.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton6.findViewById(R.id.view_dialer_button_text_textView_num)).setText("6");
        ((TextView)dialerButton6.findViewById(R.id.view_dialer_button_text_textView_text)).setText("MNO");

        View dialerButton7 = dialog.findViewById(R.id.view_dialer_buttons_7);
        dialerButton7.setTag(TAG_7);
        dialerButton7.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton7.findViewById(R.id.view_dialer_button_text_textView_num)).setText("7");
        ((TextView)dialerButton7.findViewById(R.id.view_dialer_button_text_textView_text)).setText("PQRS");

        View dialerButton8 = dialog.findViewById(R.id.view_dialer_buttons_8);
        dialerButton8.setTag(TAG_8);
        dialerButton8.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton8.findViewById(R.id.view_dialer_button_text_textView_num)).setText("8");
        ((TextView)dialerButton8.findViewById(R.id.view_dialer_button_text_textView_text)).setText("TUV");

        View dialerButton9 = dialog.findViewById(R.id.view_dialer_buttons_9);
        dialerButton9.setTag(TAG_9);
        dialerButton9.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton9.findViewById(R.id.view_dialer_button_text_textView_num)).setText("9");
        ((TextView)dialerButton9.findViewById(R.id.view_dialer_button_text_textView_text)).setText("WXYZ");

        View dialerButtonStar = dialog.findViewById(R.id.view_dialer_buttons_star);
        dialerButtonStar.setTag(TAG_STAR);
        dialerButtonStar.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_num)).setTypeface(Typeface.SERIF, Typeface.NORMAL);
        ((TextView)dialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_num)).setText("*");
        ((TextView)dialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");

        View dialerButton0 = dialog.findViewById(R.id.view_dialer_buttons_0);
        dialerButton0.setTag(TAG_0);
        dialerButton0.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButton0.findViewById(R.id.view_dialer_button_text_textView_num)).setText("0");
        ((TextView)dialerButton0.findViewById(R.id.view_dialer_button_text_textView_text)).setText("+");

        View dialerButtonSharp = dialog.findViewById(R.id.view_dialer_buttons_sharp);
        dialerButtonSharp.setTag(TAG_SHARP);
        dialerButtonSharp.setOnClickListener(mOnDialerClick);
        ((TextView)dialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_num)).setTypeface(Typeface.SERIF, Typeface.NORMAL);
        ((TextView)dialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_num)).setText("#");
        ((TextView)dialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");
	}

	private final View.OnClickListener mOnDialerClick = new View.OnClickListener()
	{
	        public void onClick(final View v)
	        {
	                // Parses the tag back to an int, -1 if it is not numeric; e.g. the star key's
	                // tag 10 sends sendDTMF(10).
	                final int tag = NgnStringUtils.parseInt(v.getTag().toString(), -1);

	                sendDTMF(tag);
	        }
	};

	/**
	 * Name order: "Unknown" when the session has no display name, else the phonebook name, else
	 * the normalized number. Any exception also falls back to "Unknown".
	 */
	private void setContactData(){
		try {

			if (NgnStringUtils.isNullOrEmpty(mSession.getRemotePartyDisplayName())){
				mTvRemote.setText("Unknown");
				remotePartyName = "Unknown";
			}else{
				String remotePartyDisplay = getContactDisplayName();
				if (remotePartyDisplay != null){
					mTvRemote.setText(remotePartyDisplay);
					remotePartyName = remotePartyDisplay;
				}else{
					mTvRemote.setText(getValidPhoneNumber(mSession.getRemotePartyDisplayName()));
					remotePartyName = getValidPhoneNumber(mSession.getRemotePartyDisplayName());
				}
			}
		} catch (Exception e) {
			mTvRemote.setText("Unknown");
			remotePartyName = "Unknown";
		}
	}

	/**
	 * Looks up the normalized number in the phone contacts and returns the first match's display
	 * name, or null with no cursor or no rows; the cursor is closed on every path.
	 */
	private String getContactDisplayName(){

		String remotePartyNumber = getValidPhoneNumber(mSession.getRemotePartyDisplayName());

		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(remotePartyNumber));
		Cursor cur = cr.query(uri, null, null, null, null);

	    if (cur != null) {
	        if(cur.getCount() > 0) {
	            if(cur.moveToNext()){
	                String display_name = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	        		cur.close();
					return display_name;
	            }
    		}
	        cur.close();
	    }

	    return null;

	}

	/**
	 * Finds the matching contact's id, builds its contact URI and decodes its photo stream; with
	 * no match, no photo or any exception the built-in avatar is returned instead.
	 */
	public Bitmap getContactPhoto() {
		Bitmap photo = null;
		try {
			String remotePartyNumber = getValidPhoneNumber(mSession.getRemotePartyDisplayName());
			Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(remotePartyNumber));
			ContentResolver cr = getContentResolver();
			Cursor contact = cr.query(phoneUri,new String[] { Contacts._ID }, null, null, null);
			if (contact.moveToFirst()) {
				long userId = contact.getLong(contact.getColumnIndex(Contacts._ID));
				Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
				if (photoUri != null) {
					InputStream input = Contacts.openContactPhotoInputStream(cr, photoUri);
					if (input != null) {
						photo = BitmapFactory.decodeStream(input);
						input.close();
					}else{
						photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_128);
					}
				}else{
					photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_128);
				}
			}else{
				photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_128);
			}
			contact.close();
		} catch (Exception e) {
			photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_128);
		}

		return photo;
	}

    /**
     * DTMF codes sent by the dialpad: digits map to themselves, star is 10 and sharp is 11.
     */
    public static final int TAG_1 = 1;
    public static final int TAG_2 = 2;
    public static final int TAG_3 = 3;
    public static final int TAG_4 = 4;
    public static final int TAG_5 = 5;
    public static final int TAG_6 = 6;
    public static final int TAG_7 = 7;
    public static final int TAG_8 = 8;
    public static final int TAG_9 = 9;
    public static final int TAG_STAR = 10;
    public static final int TAG_SHARP = 11;
    public static final int TAG_0 = 0;
}
