/*
 * Lets the user enter SIP credentials and a mobile-data switch, stores them in the
 * "KomunikatorPreferences" shared preferences, and registers with the SIP engine. On creation it
 * stops the background service and any running engine. loadPreferences then fills the form and
 * picks proxy, domain, port, postfix and transport from string resources, based on the stored
 * isFix flag. Pressing the button saves the fields, reloads them, starts the engine and calls
 * sendRegister, which writes identity and network settings into the engine configuration before
 * registering. A broadcast receiver closes the screen with RESULT_OK on a successful registration,
 * or shows an alert when unregistration reports SIP code 404.
 */
package si.evvatec.komunikator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnConfigurationEntry;

public class PreferencesScreen extends Activity {
	
	private static final String TAG = PreferencesScreen.class.getCanonicalName();
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the wrong-credentials alert.
	 */
	private static final int DIALOG_ALERT = 12;
	
	private EditText mUsername;
    private EditText mPassword;
    private Button mRegister;
    private Switch mMobile;
    
    private final Engine mEngine = (Engine)Engine.getInstance();
    private final INgnConfigurationService mConfigurationService = mEngine.getConfigurationService();
	private final INgnSipService mSipService = mEngine.getSipService();
	private final INgnNetworkService mNetworkService = mEngine.getNetworkService();

    /**
     * Connection settings filled by loadPreferences and read by sendRegister; onCreate sets
     * defaults first, so none is null before the first load.
     */
    private String username, password, proxy, domain, postfix, transport;
    private Typeface customTypeface;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Active network captured by sendRegister and read by the receiver on REGISTRATION_OK; if a
     * registration event arrives before any sendRegister call it is still null and the screen
     * stays open.
     */
    private NetworkInfo networkInfo;
    /**
     * mobileEnabled and isFix mirror the stored "enableMobile" and "isFix" flags as of the last
     * loadPreferences call.
     */
    private boolean mobileEnabled, isAutoCall, isFix, isTablet;
    // custom action bar
    private ActionBar actionBar;
    private int port;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		username = "";
    	password = "";
    	proxy = "";
    	domain = "";
    	port = 5060;
    	postfix = "";
    	transport = "UDP";
		
		// load custom font
	    customTypeface = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
	    
		// view
		setContentView(R.layout.screen_preferences);
		
		// custom action bar
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.preferences_action_bar);
		
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		// stop the service
	    Intent i = new Intent(this, NativeService.class);
        // Stops the background service and any running engine; the save button starts the engine
        // again, and sendRegister only proceeds while the engine runs.
        stopService(i);
        
        if (mEngine.isStarted()) {
			mEngine.stop();
		}
		
		// find elements
		mUsername = (EditText) findViewById(R.id.editUsername);
		mUsername.setTypeface(customTypeface);
		mPassword = (EditText) findViewById(R.id.editPassword);
		mPassword.setTypeface(customTypeface);
		mRegister = (Button) findViewById(R.id.saveCredentials);
		mRegister.setTypeface(customTypeface);
		mMobile = (Switch) findViewById(R.id.enableMobile);
		mMobile.setTypeface(customTypeface);
		
		isAutoCall = getIntent().getBooleanExtra("isAutoCall", true);
		
		// Must come after the views are found, because loadPreferences writes the stored values
		// into them.
		loadPreferences();
		
		// save preferences
		mRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Register
				if (!mUsername.getText().toString().equals("") && !mPassword.getText().toString().equals("")) {
					savePreferences("uname", mUsername.getText().toString());
					savePreferences("pass", mPassword.getText().toString());
					saveBooleanPreferences("enableMobile", mMobile.isChecked());
					
					// An 11-character username starting with "386" stores isFix false; anything
					// else, such as a 9-character name or one with another prefix, stores true,
					// and loadPreferences then picks the matching server set.
					if(mUsername.getText().toString().startsWith("386") && mUsername.getText().toString().length() == 11){
						saveBooleanPreferences("isFix", false);
					}
					else saveBooleanPreferences("isFix", true);
					
					// Reads back what was just committed, so username, password, mobileEnabled and
					// the server fields used by sendRegister reflect the new input.
					loadPreferences();
					
					// Started here because sendRegister does nothing unless the engine is running.
					if (!mEngine.isStarted()) {
	                    mEngine.start();
	                }
					
					// Register
					if(!sendRegister()){
						Toast.makeText(PreferencesScreen.this, getString(R.string.noconnection), Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(PreferencesScreen.this, getString(R.string.credentialswarning), Toast.LENGTH_SHORT).show();
				}
			}
		});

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
					NgnRegistrationEventTypes type = args.getEventType();
					switch (type) {
					case REGISTRATION_OK:
						// Only a success with a known network stores "registered", returns
						// RESULT_OK and finishes; the notification reads "(WIFI)" for a WIFI
						// network type and "(3G)" for any other type.
						if(networkInfo != null){
							if(networkInfo.getTypeName().equals("WIFI")){
								mEngine.showAppNotif(R.drawable.presence_online, "(WIFI)");
							}
							else{
								mEngine.showAppNotif(R.drawable.presence_online_3g, "(3G)");
							}						
							saveBooleanPreferences("registered", true);
							PreferencesScreen.this.setResult(RESULT_OK, getIntent());
							finish();
						}
						
						break;
					case UNREGISTRATION_OK:
						// 404 means the credentials were not accepted
						int errorCode = args.getSipCode();
						if(errorCode == 404){
							showDialog(DIALOG_ALERT);
						}			
						
						break;
					default:
						break;
					}
				}
			}
        };
        
		// register for events
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
    @Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED to the caller, passing along the launching intent.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
    
    /**
     * Writes one string under the given key and commits synchronously; each call opens its own
     * editor, so the saves in the click handler are separate commits.
     */
    private void savePreferences(String name, String value){
		SharedPreferences sp = getSharedPreferences("KomunikatorPreferences", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(name, value);
		spe.commit();
	}
    
    private void saveBooleanPreferences(String name, boolean value){
		SharedPreferences sp = getSharedPreferences("KomunikatorPreferences", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(name, value);
		spe.commit();
	}
    
    // load preferences
   	private void loadPreferences(){
   		// Missing keys fall back to empty strings and false, so before the first save the form is
   		// blank, mobile is off and the non-fix branch is chosen.
   		SharedPreferences   sp = getSharedPreferences("KomunikatorPreferences", MODE_PRIVATE);
   		username = sp.getString("uname", "");
   		password = sp.getString("pass", "");
   		mobileEnabled = sp.getBoolean("enableMobile", false);
   		isFix = sp.getBoolean("isFix", false);
   		
   		// set user
   		mUsername.setText(username);
   		mPassword.setText(password);
   		mMobile.setChecked(mobileEnabled);
   		
   		if(isFix){
   			proxy = getString(R.string.fixproxy);                 // proxy 
   			domain = getString(R.string.fixdomain);               // sip domain
   			// The port string resource must parse as an integer, or Integer.valueOf throws
   			// NumberFormatException.
   			port = Integer.valueOf(getString(R.string.fixport));
   			postfix = getString(R.string.unpostfix);
   			transport = getString(R.string.fixtransport);
   		}
   		else{
   			proxy = getString(R.string.komunikatorproxy);         // proxy
   			domain = getString(R.string.komunikatordomain);       // sip domain
   			port = Integer.valueOf(getString(R.string.komunikatorport));
   			// Only the fix set adds a postfix to the IMPU user part; it is cleared here so a value
   			// from an earlier load does not carry over.
   			postfix = "";
   			transport = getString(R.string.komunikatortransport);
   		}
   	}
   	
   	/**
   	 * Returns true only when a network is active, it is not a disallowed mobile network, the
   	 * engine is started, the SIP service is not yet registered and register succeeds; if already
   	 * registered it calls unRegister and returns false.
   	 */
   	boolean sendRegister(){
   		boolean isConnected = false;
		networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
	    if(networkInfo == null){
	    	Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
	    }
	    else{
	    	// Connection type is mobile and is not enabled
	    	if(networkInfo.getTypeName().equals("MOBILE") && !mobileEnabled){
	    		Toast.makeText(PreferencesScreen.this, getString(R.string.mobilenetworknotallowed), Toast.LENGTH_SHORT).show();
	    	}
	    	// Mobile enabled or WiFi enabled
	    	else{
	    		if(mEngine.isStarted()){
					if(!mSipService.isRegistered()){
						mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, username);
						// For example, username "alice", postfix "" and domain "d" give
						// "sip:alice@d"; a non-empty postfix goes between the name and "@".
						mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, "sip:"+username+postfix+"@"+domain);
						mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, password);
						
						// setup new configuration
						mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, proxy);
						mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, port);
						mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, domain);
						mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, mobileEnabled);
						mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);
						mConfigurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, transport);
						// if wifi -> set stun server
						if(networkInfo.getTypeName().equals("WIFI")){
							mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN, true);
							mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_STUN_DISCO, false);
							mConfigurationService.putString(NgnConfigurationEntry.NATT_STUN_SERVER, "voip.provider.example");
							mConfigurationService.putInt(NgnConfigurationEntry.NATT_STUN_PORT, 3478);
						}
						
						// commit configuration
						mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
						mConfigurationService.putBoolean(NgnConfigurationEntry.GENERAL_NR, true);
						// Applies all the put calls above before register runs, so registration
						// uses the new values.
						mConfigurationService.commit();
						
						// Register
						isConnected = mSipService.register(PreferencesScreen.this);
						
					}
					else{
						mSipService.unRegister();
					}
				}
	    	}
	    }
	    
	    return isConnected;
   	}
   	
   	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		
		// Only DIALOG_ALERT yields a dialog; any other id returns null.
		switch (id) {
		case DIALOG_ALERT: 
			// Alert Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(getText(R.string.credentialswrongtitle))
				   .setMessage(getText(R.string.credentialswrong))
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       @Override
				       public void onClick(DialogInterface dialog, int id) {					                
				            dialog.cancel();
				       }
				   });
			
			dialog = builder.create();
			
			break;
			
		default:
			dialog = null;
			break;
		}
		
		return dialog;
     }
}
