/*
 * Runs as an Android background service that keeps a SIP account registered through the Engine's
 * SIP stack and reacts to the stack's broadcast events. onCreate loads account settings from
 * shared preferences, opens the message database, takes power locks, registers one receiver for
 * registration, messaging and invite events and one for connectivity changes, and starts a polling
 * thread; onStart calls sendRegister, and onDestroy undoes these steps. The serviceRun field is
 * set in onCreate and cleared in onDestroy, and clearing it ends the polling thread.
 * currentNetworkInfo is written by sendRegister and the connectivity receiver, and read when a
 * registration succeeds to pick the WIFI or 3G icon. Incoming text messages are stored through
 * DbAdapter together with a contact name looked up in the phone's contacts.
 */
package si.evvatec.komunikator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.doubango.ngn.events.NgnMsrpEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evvatec.komunikator.db.DbAdapter;
import si.evvatec.komunikator.util.PhoneNumbersUtils;

public class NativeService extends Service {

	private static final String TAG = NativeService.class.getCanonicalName();

	/**
	 * Engine and its configuration and SIP services are fetched once in the constructor, so they
	 * are ready before onCreate runs.
	 */
	private final Engine mEngine;
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private BroadcastReceiver mBroadcastReceiver;
	private BroadcastReceiver mConnReceiver;
	/**
	 * Last known network snapshot, refreshed by sendRegister and by mConnReceiver.
	 */
	private NetworkInfo currentNetworkInfo;
	/**
	 * Created once in onCreate, acquired with a 10-second timeout when an incoming session
	 * arrives, and released in onDestroy only if still held.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Broadcast action sent each time the stack reports a message as sent successfully.
	 */
	public static final String CUSTOM_INTENT = "si.evvatec.komunikator.smsok";
	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
	/**
	 * Non-null while the service is alive; the polling thread loops only while it is non-null.
	 */
	private String serviceRun;
	private String username;
	private String password;
	private boolean mobileEnabled;
	/**
	 * These connection defaults are overwritten by loadPreferences in onCreate, before onStart can
	 * call sendRegister.
	 */
	private String proxy = "";
	private String domain = "";
	private int port = 5060;
	private String postfix = "";
	private String transport = "UDP";
	/**
	 * Selects which string-resource set loadPreferences uses for proxy, domain, port, postfix and
	 * transport.
	 */
	private boolean isFix;
	private DbAdapter dbAdapter;


	public NativeService() {
		super();
		mEngine = (Engine)Engine.getInstance();

		
		mConfigurationService = mEngine.getConfigurationService();
		mSipService = mEngine.getSipService();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate()");
		// Must be set before the polling thread starts, or its while loop would end at once.
		serviceRun = "RUNNING";
		// Fields must be loaded before onStart calls sendRegister, which writes them into the SIP
		// configuration.
		loadPreferences();

		dbAdapter = new DbAdapter(this);
		dbAdapter.open();



		// Paired with Komunikator.releasePowerLock in onDestroy.
		Komunikator.acquirePowerLock();


		final PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		if (pm != null && mWakeLock == null) {
			// The flags turn the screen on brightly when acquired and keep it on briefly after
			// release, so an incoming call can wake the device.
			mWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), TAG);
		}

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Registration Event
				if(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)){
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}
					// Every registration state writes the "registered" preference; only
					// REGISTRATION_OK writes true.
					switch(args.getEventType()){
					case REGISTRATION_INPROGRESS:
						saveBooleanPreferences("registered", false);
						break;
					case UNREGISTRATION_INPROGRESS:
						saveBooleanPreferences("registered", false);
						break;

					case REGISTRATION_OK:
						// Any network type name other than "WIFI" gets the 3G icon.
						if(currentNetworkInfo.getTypeName().equals("WIFI")){
							mEngine.showAppNotif(R.drawable.presence_online, "(WIFI)");
						} else {
							
							mEngine.showAppNotif(R.drawable.presence_online_3g, "(3G)");	
						}
						saveBooleanPreferences("registered", true);
						break;
					case UNREGISTRATION_OK:
						mEngine.showAppNotif(R.drawable.presence_offline, "");
						saveBooleanPreferences("registered", false);
						break;

					case REGISTRATION_NOK:
						mEngine.showAppNotif(R.drawable.presence_offline, "");
						saveBooleanPreferences("registered", false);
						break;

					case UNREGISTRATION_NOK:
						mEngine.showAppNotif(R.drawable.presence_invisible, "");
						saveBooleanPreferences("registered", false);
						break;

					}
				}
				// SMS-messaging event
				else if(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)){
					NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					switch(args.getEventType()) {

					case FAILURE:
						Toast.makeText(NativeService.this, getString(R.string.messagenotsent), Toast.LENGTH_LONG).show();
						break;
					case INCOMING:
						// The payload bytes are decoded with the platform default charset.
						final String sms = new String(args.getPayload());
						// The remote party's display name is normalized; if PhoneNumbersUtils
						// returns null, the raw name is kept, so the stored party is never
						// replaced by null.
						final String phoneNumber = NgnUriUtils.getDisplayName(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY));
						String validPhoneNumber = PhoneNumbersUtils.getValidPhoneNumber(phoneNumber);
						final String remoteParty = validPhoneNumber == null ? phoneNumber : validPhoneNumber;

						// Stored with type "sms" and status "incoming-fresh".
						dbAdapter.createEntry(remoteParty, getContactName(remoteParty), "sms", "incoming-fresh", sms);

						mEngine.showSMSNotif(R.drawable.stat_notify_sms, getString(R.string.newmsgnotif));
						break;

					case SUCCESS:

						break;
					}


					// On SUCCESS, CUSTOM_INTENT is broadcast so other components can react to a
					// sent message.
					if(args.getEventType() == NgnMessagingEventTypes.SUCCESS){
						Intent smsOK = new Intent();
						smsOK.setAction(CUSTOM_INTENT);

						context.sendBroadcast(smsOK);

					}

				}

				// Invite events (incoming/outgoing calls, early media, remote ringing, ...)
				else if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
					NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					final NgnMediaType mediaType = args.getMediaType();

					switch(args.getEventType()){
					case INCOMING:
						if(NgnMediaType.isAudioVideoType(mediaType)){
							final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
							if(avSession != null){
								mEngine.showAVCallNotif(R.drawable.stat_sys_phone_call, getString(R.string.inacallnotif));
								// Hang up the new call when another call is already active; only
								// a call that is not hung up rings
								if(NgnAVSession.getFirstActiveCallAndNot(args.getSessionId()) != null){

									avSession.hangUpCall();

								} else {
									// The session id and callType 1 tell CallScreenActivity which
									// session to show; FLAG_ACTIVITY_NEW_TASK is required to start
									// an activity from a service context.
									final Intent callIntent = new Intent(context, CallScreenActivity.class);
									callIntent.putExtra("SipSession", avSession.getId());
									callIntent.putExtra("callType", 1);
									callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(callIntent);

									if (mWakeLock != null && !mWakeLock.isHeld()) {
										// The 10000 ms timeout makes the lock release itself after
										// 10 seconds even if nothing releases it.
										mWakeLock.acquire(10000L);
									}

									mEngine.getSoundService().startRingTone();
								}
							}
							else{
								Log.e(TAG, String.format("Failed to find session with id=%d", args.getSessionId()));
							}
						}
						else if(NgnMediaType.isFileTransfer(mediaType)){
							if (mWakeLock != null && !mWakeLock.isHeld()) {
								mWakeLock.acquire(10000L);
							}
						}
						else if((NgnMediaType.isChat(mediaType)) && mWakeLock != null && !mWakeLock.isHeld()) {
							mWakeLock.acquire(10000L);
						}

						break;
					case INPROGRESS:{
						if(NgnMediaType.isAudioVideoType(mediaType)){
							mEngine.showAVCallNotif(R.drawable.stat_sys_phone_call, "In a call");
						}
						break;
					}
					case RINGING:{
						if(NgnMediaType.isAudioVideoType(mediaType)){
							mEngine.getSoundService().startRingBackTone();
						}
						else if(NgnMediaType.isFileTransfer(mediaType)){

						}
						else if(NgnMediaType.isChat(mediaType)){

						}
						break;
					}
					// Early media and a connected call both mean audio has begun, so both the
					// ringback and ring tones are stopped.
					case EARLY_MEDIA:
					case CONNECTED: {
						if(NgnMediaType.isAudioVideoType(mediaType)){
							mEngine.getSoundService().stopRingBackTone();
							mEngine.getSoundService().stopRingTone();
						}
						else if(NgnMediaType.isFileTransfer(mediaType)){

						}
						else if(NgnMediaType.isChat(mediaType)){

						}
						break;
					}
					case TERMINATED:
					// A terminated or terminating audio/video call clears the call notification
					// and stops both tones.
					case TERMWAIT: {
						if(NgnMediaType.isAudioVideoType(mediaType)){

							mEngine.cancelAVCallNotif();
							mEngine.getSoundService().stopRingBackTone();

							mEngine.getSoundService().stopRingTone();
						}
						else if(NgnMediaType.isFileTransfer(mediaType)){

						}
						else if(NgnMediaType.isChat(mediaType)){

						}
						break;
					}

					} // END switch() 
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
		registerReceiver(mBroadcastReceiver, intentFilter);



		mConnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Losing connectivity stops the SIP stack; the polling thread restarts the engine
				// and registers again once a network is connected.
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (!currentNetworkInfo.isConnected()) {

						mSipService.stopStack();
					}

				}
			}
		};  

		IntentFilter connIntentFilter = new IntentFilter();
		connIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnReceiver, connIntentFilter);




		new Thread(new Runnable() { // Periodically check the registration and re-register when needed

			@Override
			public void run() {
				while (serviceRun != null) { 

					try {
						// Registration is checked every 5 seconds.
						Thread.sleep(5000);

						if (serviceRun != null) { // early exit
							if (NgnApplication.getConnectivityManager().getActiveNetworkInfo().isConnected())	 {	
								Log.d(TAG, "Checking registration...");
								if (!mSipService.isRegistered()) {
									Log.d(TAG, "..not registered -> re-register.");
									mEngine.showAppNotif(R.drawable.presence_offline, "");
									// Restarting the engine first gives sendRegister a started
									// engine, which it requires before doing anything.
									mEngine.stop();
									mEngine.start();
									sendRegister();
								} else {
									Log.d(TAG, "...registered.");
								}
							}
						}
					} catch (final Exception e) {
						// Ignore and keep polling
					}
				}
			} // run()
		}).start();



	}

	/**
	 * Each start command tries to register; sendRegister does nothing when the account is already
	 * registered.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sendRegister();
		Log.d(TAG, "onStart()");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Receivers are nulled after unregistering so a repeated call skips them.
		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}

		if(mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}

		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			mWakeLock = null;
		}

		// Clearing serviceRun ends the polling thread after its current sleep.
		serviceRun = null;
		dbAdapter.close();
		sendUnRegister();
		mEngine.cancelAllNotif();
		Komunikator.releasePowerLock();
		super.onDestroy();
	}

	// Register SIP endpoint
	boolean sendRegister() {
		boolean registered = false;
		// Only acts when the engine is started and not yet registered and a network is active;
		// otherwise it returns false without touching the configuration. It refreshes currentNetworkInfo, which
		// REGISTRATION_OK uses to choose the WIFI or 3G icon.
		if (mEngine.isStarted() && !mSipService.isRegistered()) {

			currentNetworkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
			// No network, no register; the polling thread registers once a network is connected.
			if (currentNetworkInfo == null) {
				return registered;
			}

			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, username);
			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:" + username + postfix + "@" + domain);
			mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, password);

			mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, proxy);
			mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, port);
			mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, domain);
			mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, mobileEnabled);
			mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);
			mConfigurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, transport );

			// STUN entries are written only on a WIFI network; on other network types this method
			// leaves them untouched.
			if(currentNetworkInfo.getTypeName().equals("WIFI")) {
				mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN, true);
				mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_STUN_DISCO, false);
				mConfigurationService.putString(NgnConfigurationEntry.NATT_STUN_SERVER, "stun.provider.example");
				mConfigurationService.putInt(NgnConfigurationEntry.NATT_STUN_PORT, 3478);
			} 

			mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
			mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_NR, true);

			// Commit comes before register so the stack reads the new values.
			mConfigurationService.commit();

			// The register call's result becomes the method's return value.
			registered = mSipService.register(this);
		}
		return registered;
	}

	// UnResgister SIP endpoint
	boolean sendUnRegister() {
		// Already Started ?
		return (mEngine.isStarted() && mSipService.isRegistered()) ? mSipService.unRegister() : false;
	}

	/**
	 * Reads the account from "KomunikatorPreferences" and picks connection settings from string
	 * resources; when isFix is true the fixed-line set is used, including a username postfix,
	 * otherwise the default set with an empty postfix. A port resource that is not a number makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private void loadPreferences() {

		SharedPreferences settings = getSharedPreferences("KomunikatorPreferences", MODE_PRIVATE);
		username = settings.getString("uname", "");
		password = settings.getString("pass", "");
		mobileEnabled = settings.getBoolean("enableMobile", false);
		isFix = settings.getBoolean("isFix", false);

		if (isFix) {
			proxy = getString(R.string.fixproxy);
			domain = getString(R.string.fixdomain);
			port = Integer.valueOf(getString(R.string.fixport));
			postfix = getString(R.string.unpostfix);
			transport = getString(R.string.fixtransport);
		} else {
			proxy = getString(R.string.komunikatorproxy);
			domain = getString(R.string.komunikatordomain);
			port = Integer.valueOf(getString(R.string.komunikatorport));
			postfix = "";
			transport = getString(R.string.komunikatortransport);
		}
	}

	/**
	 * Writes to the same preferences file loadPreferences reads; commit writes synchronously.
	 */
	private void saveBooleanPreferences(String prefName, boolean preference) {

		SharedPreferences settings = getSharedPreferences("KomunikatorPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, preference);
		editor.commit();

	}

	/**
	 * Returns "Unknown" for a null or empty number, otherwise the contact's display name, or the
	 * number itself when no contact matches.
	 */
	private String getContactName(final String phoneNumber) {
		if (NgnStringUtils.isNullOrEmpty(phoneNumber)) return "Unknown";

		String contactName = getContactDisplayName(phoneNumber);
		contactName = contactName!=null? contactName:phoneNumber;
		return contactName;
	}


	/**
	 * Queries the contacts PhoneLookup filter with the URL-encoded number and returns the first
	 * row's DISPLAY_NAME, or null when the query yields no cursor or no rows; the cursor is closed
	 * in finally, even on the early return.
	 */
	private String getContactDisplayName(final String e164) {
		final ContentResolver cr = getContentResolver();
		final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(e164));
		final Cursor cur = cr.query(uri, null, null, null, null);
		if (cur == null) {
			return null;
		}
		try {
			if (cur.getCount() > 0) {
				if (cur.moveToNext()) {
					return cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
			}
		} finally {
			cur.close();
		}
		return null;
	}

}
