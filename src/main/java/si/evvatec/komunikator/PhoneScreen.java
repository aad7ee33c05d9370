/*
 * Provides the dialer fragment. A keypad fills a number field, and the call key either places a
 * SIP audio call through the shared engine or hands emergency numbers to the native dialer. Server
 * settings and credentials are read from a private preference file when the view is built, and a
 * preference listener keeps the cached registration flag current; that flag gates calling,
 * messaging and the sign-in menu title. sendRegister writes identity, proxy, transport and, on
 * Wi-Fi, STUN settings into the engine configuration, commits them, then asks the SIP service to
 * register. A DTMF tone generator is created in onCreate, rebuilt at another volume when the
 * ringer mode changes, and released in onDestroy.
 */
package si.evvatec.komunikator;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnPredicate;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evvatec.komunikator.util.PhoneNumbersUtils;

public class PhoneScreen extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static String TAG = PhoneScreen.class.getCanonicalName();
	private EditText mEtCalledNumber;
	private boolean isTablet;

	/**
	 * Empty until loadPreferences fills them from string resources; domain becomes the host part
	 * of every dialed SIP URI and the realm used at registration.
	 */
	private String proxy = "", domain = "";
	private String username, password;
	/**
	 * Overwritten by loadPreferences with the port parsed from the chosen resource, so 5060
	 * applies only before the view is created.
	 */
	private int port = 5060;
	/**
	 * isRegistered is a cached copy of the "registered" preference; it gates the call and SMS keys
	 * and the menu title, and onSharedPreferenceChanged refreshes it.
	 */
	private boolean mobileEnabled, isRegistered;
	private boolean isFix;
	/**
	 * Written unchanged into the engine's transport setting by sendRegister.
	 */
	private String transport = "TLS";
	/**
	 * Appended to the username in the public identity; set only for the fix account.
	 */
	private String postfix = "";
	private ToneGenerator tone;
	private BroadcastReceiver ringerReceiver;
	private Vibrator vibrator;
	private View rootView;

	/**
	 * Engine singleton and its services are fetched once, when the fragment is constructed, and
	 * shared by registration and calling.
	 */
	private final Engine mEngine = (Engine) Engine.getInstance();
	private final INgnConfigurationService mConfigurationService = mEngine
			.getConfigurationService();
	private final INgnSipService mSipService = mEngine.getSipService();
	private final INgnNetworkService mNetworkService = mEngine
			.getNetworkService();

	/**
	 * Tags 0 to 9 equal the digit they stand for, so Integer.toString(tag) yields the key's
	 * character; 10 to 14 mark the special keys.
	 */
	public final static int TAG_0 = 0;
	public final static int TAG_1 = 1;
	public final static int TAG_2 = 2;
	public final static int TAG_3 = 3;
	public final static int TAG_4 = 4;
	public final static int TAG_5 = 5;
	public final static int TAG_6 = 6;
	public final static int TAG_7 = 7;
	public final static int TAG_8 = 8;
	public final static int TAG_9 = 9;
	public final static int TAG_STAR = 10;
	public final static int TAG_SHARP = 11;
	public final static int TAG_CALL = 12;
	public final static int TAG_DELETE = 13;
	public final static int TAG_SMS = 14;

	public static PhoneScreen newInstance() {
		PhoneScreen phoneScreen = new PhoneScreen();

		// Without this flag the fragment would not receive onPrepareOptionsMenu and
		// onOptionsItemSelected.
		phoneScreen.setHasOptionsMenu(true);
		return phoneScreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// ToneGenerator volume runs from 0 to 100; 30 is the normal-ringer level that the ringer
		// receiver restores.
		tone = new ToneGenerator(AudioManager.STREAM_DTMF, 30);

		isTablet = getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.screen_tab_phone, container, false);
		// Runs before the keypad is wired, so the server fields and flags are ready before any key
		// can be pressed.
		loadPreferences();
		mEtCalledNumber = (EditText) rootView
				.findViewById(R.id.screen_tab_dialer_editText_number);
		mEtCalledNumber.setTypeface(Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Geogtq-Md.otf"));
		setDialerButtons();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ringer receiver exists only between onResume and onPause, so ringer changes made
		// while the fragment is hidden are not applied.
		IntentFilter filter = new IntentFilter(
				AudioManager.RINGER_MODE_CHANGED_ACTION);
		ringerReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
					int ringerMode = intent.getIntExtra(
							AudioManager.EXTRA_RINGER_MODE, -1);
					// Silent and vibrate modes rebuild the generator at volume 0, and normal mode
					// at 30; the old generator is released first so its audio resource is freed.
					if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
						tone.release();
						tone = new ToneGenerator(AudioManager.STREAM_DTMF, 0);

					}

					if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
						tone.release();
						tone = new ToneGenerator(AudioManager.STREAM_DTMF, 0);

					}
					if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
						tone.release();
						tone = new ToneGenerator(AudioManager.STREAM_DTMF, 30);
					}
				}
			}
		};
		getActivity().registerReceiver(ringerReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(ringerReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the generator created in onCreate or last rebuilt by the ringer receiver.
		tone.release();
	}

	/**
	 * Dispatches on the integer tag set by setDialerButtons; every key vibrates briefly except
	 * SMS.
	 */
	private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {

		public void onClick(View v) {
			// setDialerButtons stores an Integer, so toString then parseInt recovers the same
			// value.
			int tag = Integer.parseInt(v.getTag().toString());
			String number = mEtCalledNumber.getText().toString();

			if (tag == TAG_CALL) {
				vibrator.vibrate(50);
				if (isRegistered) {
					// An empty field does nothing; after a call attempt the field is cleared
					// whatever makeVoiceCall returned.
					if (!NgnStringUtils.isNullOrEmpty(number)) {
						makeVoiceCall(number);
						mEtCalledNumber.setText(NgnStringUtils.emptyValue());
					}
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.notregistered),
							Toast.LENGTH_SHORT).show();
				}
			} else if (tag == TAG_DELETE) {

				vibrator.vibrate(50);

				int strLen = number.length();

				// Drops the last character, for example "123" becomes "12"; a one-character or
				// empty field is simply cleared.
				if (strLen < 2) {
					mEtCalledNumber.setText("");
				} else {
					String ret = number.substring(0, strLen - 1);
					mEtCalledNumber.setText(ret);
				}

			} else if (tag == TAG_SMS) {

				// The fix account check comes first, so a fix user sees the no-messages notice
				// even when registered.
				if (isFix) {
					Toast.makeText(getActivity(),
							getString(R.string.nomessagesforfix),
							Toast.LENGTH_LONG).show();
				} else if (isRegistered) {
					if (!NgnStringUtils.isNullOrEmpty(number)) {
						// The field is cleared before the thread screen replaces this fragment in
						// fragment_container.
						mEtCalledNumber.setText(NgnStringUtils.emptyValue());
						// Opens the message thread of the typed number.
						SmsThreadScreen smsThreadScreen = SmsThreadScreen
								.newInstance(PhoneNumbersUtils.getValidPhoneNumber(number));
						getFragmentManager().beginTransaction()
								.replace(R.id.fragment_container, smsThreadScreen,
										"sms_thread_screen").commit();
					}
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.notregistered),
							Toast.LENGTH_SHORT).show();
				}

			} else {

				// Digits, star and sharp land here: the character is appended, then the matching
				// DTMF tone plays for 300 ms.
				String s;
				if (tag == TAG_STAR) {
					s = "*";
				} else if (tag == TAG_SHARP) {
					s = "#";
				} else {
					s = Integer.toString(tag);
				}

				vibrator.vibrate(50);
				mEtCalledNumber.append(s);
				if (s.equals("0")) {
					tone.startTone(ToneGenerator.TONE_DTMF_0, 300);
				}
				if (s.equals("1")) {
					tone.startTone(ToneGenerator.TONE_DTMF_1, 300);
				}
				if (s.equals("2")) {
					tone.startTone(ToneGenerator.TONE_DTMF_2, 300);
				}
				if (s.equals("3")) {
					tone.startTone(ToneGenerator.TONE_DTMF_3, 300);
				}
				if (s.equals("4")) {
					tone.startTone(ToneGenerator.TONE_DTMF_4, 300);
				}
				if (s.equals("5")) {
					tone.startTone(ToneGenerator.TONE_DTMF_5, 300);
				}
				if (s.equals("6")) {
					tone.startTone(ToneGenerator.TONE_DTMF_6, 300);
				}
				if (s.equals("7")) {
					tone.startTone(ToneGenerator.TONE_DTMF_7, 300);
				}
				if (s.equals("8")) {
					tone.startTone(ToneGenerator.TONE_DTMF_8, 300);
				}

				if (s.equals("9")) {
					tone.startTone(ToneGenerator.TONE_DTMF_9, 300);
				}

				// Star plays TONE_DTMF_S and sharp plays TONE_DTMF_P, the generator's constants
				// for those keys.
				if (s.equals("*")) {
					tone.startTone(ToneGenerator.TONE_DTMF_S, 300);
				}
				if (s.equals("#")) {
					tone.startTone(ToneGenerator.TONE_DTMF_P, 300);
				}

			}
		}
	};

	/**
	 * Only the 0 and delete keys get this listener.
	 */
	private final View.OnLongClickListener mOnDialerLongClick = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {

			int tag = Integer.parseInt(v.getTag().toString());

			// Long-pressing 0 appends "+" for international numbers.
			if (tag == TAG_0) {
				tone.startTone(ToneGenerator.TONE_DTMF_P, 300);
				mEtCalledNumber.append("+");
			}

			if (tag == TAG_DELETE) {

				vibrator.vibrate(100);
				mEtCalledNumber.setText("");
			}

			// Returning true consumes the press, so the short-click handler does not also add a 0
			// or remove one character.
			return true;
		}
	};

	/**
	 * A SIM card counts as telephony; without one even emergency numbers go over SIP.
	 */
	boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm != null && tm.hasIccCard();
	}

	/**
	 * Returns false when the URI cannot be built, the number is rejected, an active unheld call
	 * exists, or the native dialer is missing; otherwise the result of the SIP call attempt, or
	 * true for a native emergency call.
	 */
	boolean makeVoiceCall(String phoneNumber) {
		boolean bRet = true;

		// Emergency numbers go through the native dialer when a SIM is present
		if (hasTelephony()
				&& (phoneNumber.equals("112") || phoneNumber.equals("113"))) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(callIntent);

			} catch (ActivityNotFoundException e) {
				bRet = false;
			}
		} else {
			// For number "0401" and domain "d" this builds "sip:<formatted 0401>@d"; the URI
			// helper may return null, which fails the call silently.
			String validUri = NgnUriUtils.makeValidSipUri(String.format(
					"sip:%s@%s",
					PhoneNumbersUtils.getValidPhoneNumber(phoneNumber), domain));

			// If the number formatter returned null, %s renders it as the text "null", so such a
			// URI shows the validation toast instead of being dialed.
			if (validUri == null) {
				bRet = false;

			} else if (validUri.contains("null")) {

				Toast.makeText(getActivity(),
						getString(R.string.numbervalidation), Toast.LENGTH_SHORT)
						.show();
				bRet = false;

			} else {

				// Only an active session held by neither side counts as a call in progress; a held
				// call lets a new one be placed.
				final NgnAVSession avSession = NgnAVSession
						.getSession(new NgnPredicate<NgnAVSession>() {

							@Override
							public boolean apply(NgnAVSession session) {
								return (session != null && session.isActive()
										&& !session.isLocalHeld() && !session
										.isRemoteHeld());
							}
						});

				if (avSession != null) {
					Toast.makeText(getActivity(), "Already in a call",
							Toast.LENGTH_SHORT).show();
					bRet = false;
				} else {

					final NgnAVSession newAvSession = NgnAVSession
							.createOutgoingSession(mSipService.getSipStack(),
									NgnMediaType.Audio);

					// The call screen is started with the new session id before makeCall, so it is
					// already bound to that session when call events arrive.
					Intent i = new Intent();
					i.setClass(getActivity(), CallScreenActivity.class);
					i.putExtra("SipSession", newAvSession.getId());
					i.putExtra("callType", 2);
					startActivity(i);

					bRet = newAvSession.makeCall(validUri);
				}
			}
		}

		return bRet;
	}

	/**
	 * Returns true only when a network is active, the engine is started, the SIP service is not
	 * yet registered, and register itself succeeds; otherwise false, with a toast only for the
	 * missing network.
	 */
	boolean sendRegister() {

		boolean bRet = false;
		ConnectivityManager connectivityManager = NgnApplication
				.getConnectivityManager();

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null) {

			Toast.makeText(getActivity(), getString(R.string.nonetwork),
					Toast.LENGTH_SHORT).show();
		} else {

			if (mEngine.isStarted()) {

				if (!mSipService.isRegistered()) {

					mConfigurationService.putString(
							NgnConfigurationEntry.IDENTITY_IMPI, username);
					// With username "1234", empty postfix and domain "d", the public identity is
					// "sip:1234@d"; the private identity is the bare username.
					mConfigurationService.putString(
							NgnConfigurationEntry.IDENTITY_IMPU, "sip:"
									+ username + postfix + "@" + domain);
					mConfigurationService.putString(
							NgnConfigurationEntry.IDENTITY_PASSWORD, password);
					mConfigurationService.putString(
							NgnConfigurationEntry.NETWORK_PCSCF_HOST, proxy);
					mConfigurationService.putInt(
							NgnConfigurationEntry.NETWORK_PCSCF_PORT, port);
					mConfigurationService.putString(
							NgnConfigurationEntry.NETWORK_REALM, domain);

					mConfigurationService.putBoolean(
							NgnConfigurationEntry.NETWORK_USE_3G, mobileEnabled);
					mConfigurationService.putBoolean(
							NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);

					mConfigurationService.putString(
							NgnConfigurationEntry.NETWORK_TRANSPORT, transport);

					// STUN settings are written only when the active network is Wi-Fi; on other
					// networks the previous STUN values stay in the configuration.
					if (networkInfo.getTypeName().equals("WIFI")) {

						mConfigurationService.putBoolean(
								NgnConfigurationEntry.NATT_USE_STUN, true);
						mConfigurationService.putBoolean(
								NgnConfigurationEntry.NATT_STUN_DISCO, false);
						mConfigurationService.putString(
								NgnConfigurationEntry.NATT_STUN_SERVER,
								"stun.provider.example");
						mConfigurationService.putInt(
								NgnConfigurationEntry.NATT_STUN_PORT, 3478);
					}

					// Committed before register, so the stack starts with the values written
					// above.
					mConfigurationService.commit();

					bRet = mSipService.register(getActivity());

				}
			}

		}
		return bRet;
	}

	/**
	 * Returns true only if the engine is running, registration is active and unRegister succeeds.
	 */
	boolean sendUnRegister() {

		boolean bRet = false;

		if (mEngine.isStarted()) {
			if (mSipService.isRegistered()) {

				bRet = mSipService.unRegister();
			}

		}
		return bRet;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// On tablets the fragment leaves the menu alone; on phones it rebuilds it and relabels the
		// second item from the cached flag.
		if (!isTablet) {
			menu.clear();

			getActivity().getMenuInflater().inflate(R.menu.menu_consumptionscreen, menu);

			if (isRegistered) {
				menu.getItem(1).setTitle(getString(R.string.signoutopt));
			} else {
				menu.getItem(1).setTitle(getString(R.string.signinopt));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isRegistered;
		// Tablets get false for every item, so these actions run only on phones.
		if (!isTablet) {
			switch (item.getItemId()) {

			case R.id.register:

				isRegistered = mSipService.isRegistered();

				// Both branches open the preferences screen through the activity, so the result
				// arrives with the credentials request code; a registered user is unregistered
				// first.
				if (!isRegistered) {

					Intent i = new Intent(getActivity(), PreferencesScreen.class);
					i.putExtra("isAutoCall", false);

					getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);

				} else {

					sendUnRegister();
					Intent i = new Intent(getActivity(), PreferencesScreen.class);
					i.putExtra("isAutoCall", false);

					getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);

				}
				return true;

			case R.id.exit:

				try {
					// The engine is stopped before its background service, and the activity
					// finishes; if any step throws, the activity still finishes.
					if (mEngine.isStarted()) {
						mEngine.stop();
						Intent i = new Intent(getActivity(), NativeService.class);
						getActivity().stopService(i);
						getActivity().finish();
					}
				} catch (Exception e) {
					getActivity().finish();
					return true;
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}
		return false;
	}

	/**
	 * Tags link each view to mOnDialerClick; only 0 and delete also get long-click handling.
	 */
	private void setDialerButtons() {

		View view = rootView.findViewById(R.id.screen_tab_dialer_button_1);
		view.setTag(TAG_1);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_2);
		view.setTag(TAG_2);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_3);
		view.setTag(TAG_3);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_4);
		view.setTag(TAG_4);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_5);
		view.setTag(TAG_5);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_6);
		view.setTag(TAG_6);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_7);
		view.setTag(TAG_7);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_8);
		view.setTag(TAG_8);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_9);
		view.setTag(TAG_9);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_star);
		view.setTag(TAG_STAR);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_0);
		view.setTag(TAG_0);
		view.setOnClickListener(mOnDialerClick);
		view.setOnLongClickListener(mOnDialerLongClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_sharp);
		view.setTag(TAG_SHARP);
		view.setOnClickListener(mOnDialerClick);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_call);
		view.setTag(TAG_CALL);
		// The call and delete keys reuse the button layout, so only their inner icon is swapped.
		view.setOnClickListener(mOnDialerClick);
		((ImageView) view.findViewById(R.id.view_dialer_button_image_imageView))
				.setImageResource(R.drawable.ic_dial_action_call);

		view = rootView.findViewById(R.id.screen_tab_dialer_button_del);
		view.setTag(TAG_DELETE);
		view.setOnClickListener(mOnDialerClick);
		view.setOnLongClickListener(mOnDialerLongClick);
		((ImageView) view.findViewById(R.id.view_dialer_button_image_imageView))
				.setImageResource(R.drawable.content_backspace);

	}

	/**
	 * Reads the private preference file and picks one server set: fix resources when isFix is
	 * true, otherwise the default resources with an empty postfix.
	 */
	private void loadPreferences() {

		SharedPreferences preferences = getActivity().getSharedPreferences(
				"KomunikatorPreferences", Context.MODE_PRIVATE);

		mobileEnabled = preferences.getBoolean("enableMobile", false);
		isFix = preferences.getBoolean("isFix", false);
		isRegistered = preferences.getBoolean("registered", false);

		// Registered on every view creation, so later changes to "registered" reach
		// onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);

		username = preferences.getString("uname", "");
		password = preferences.getString("pass", "");

		if (isFix) {
			proxy = getString(R.string.fixproxy);
			domain = getString(R.string.fixdomain);
			// The port resource is parsed with Integer.valueOf, so a non-numeric value throws
			// NumberFormatException while the view is built.
			port = Integer.valueOf(getString(R.string.fixport));
			postfix = getString(R.string.unpostfix);
		} else {
			proxy = getString(R.string.komunikatorproxy);
			domain = getString(R.string.komunikatordomain);
			port = Integer.valueOf(getString(R.string.komunikatorport));
			postfix = "";
		}
	}

	public class RemoteControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the "registered" key is tracked, and only while the fragment is attached; other
		// keys take effect at the next loadPreferences.
		if (isAdded()) {
			if ("registered".equals(key)) {
				isRegistered = sharedPreferences.getBoolean("registered", false);
			}
		}
	}
}
