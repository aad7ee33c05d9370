/*
 * Hosts the main screen of a SIP communicator app and swaps one screen fragment at a time into
 * fragment_container. On tablets it locks landscape and drives screens from six action-bar tabs.
 * On phones it locks portrait, starts on the phone screen and uses a left sliding menu. Intent
 * extras and tab choices set currentTab, and onResume later acts on it. Each resume while SIP is
 * unregistered opens the preferences screen, and its result either starts NativeService or ends
 * the activity.
 */
package si.evvatec.komunikator;

import android.app.Activity;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Stack;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnPredicate;

import si.evvatec.komunikator.customviews.TypefaceSpan;

/**
 * Registers itself as the listener of every tablet tab, so tab changes arrive in onTabSelected
 * below.
 */
public class MainActivity extends SlidingFragmentActivity implements TabListener {

	/**
	 * Request code passed to startActivityForResult in onResume and matched again in
	 * onActivityResult.
	 */
	final static int PICK_CREDENTIALS_REQUEST = 0;
	
	/**
	 * Bundle key for the selected tab index; it is written and read only on tablets.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();
    public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_CHAT_SCREEN = 5;
	public static final int ACTION_SHOW_MC = 6;
	public static final int ACTION_SHOW_CONSUMPTION = 7;
	public static final int ACTION_SHOW_CONTACTS = 8;
	public static final int ACTION_SHOW_OTHER_APPS = 9;
	public static final int ACTION_SHOW_ABOUT = 10;
	
	/**
	 * Holds one of the ACTION_ constants. Intent extras and tab selection set it, and onResume
	 * reads it. On phones the SMS and history cases reset it to ACTION_NONE once shown, so a later
	 * resume does not replace the fragment again.
	 */
	private int currentTab = ACTION_NONE;
	
	private SlidingMenu menu;
	private boolean isTablet; 
	private Tab contactsTab, historyTab, messagesTab, consumptionTab, otherAppsTab, aboutTab, phoneTab;

	private ActionBar actionBar;
	
	private final Engine mEngine;
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;
	
	/**
	 * The engine and its services are looked up when the activity object is built, so the final
	 * fields are ready before any lifecycle callback runs.
	 */
	public MainActivity(){
		super();
		mEngine = (Engine)Engine.getInstance();
		mConfigurationService = mEngine.getConfigurationService();
		mSipService = mEngine.getSipService();
		mNetworkService = mEngine.getNetworkService();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The behind view fills the sliding menu, and the content view holds fragment_container,
		// which every screen switch targets.
		setBehindContentView(R.layout.sliding_menu);
		setContentView(R.layout.main_activity);
		menu = getSlidingMenu();
		
		// This resource flag alone picks between the tablet tab layout and the phone sliding-menu
		// layout for the whole activity.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		actionBar = getActionBar();
		
		if (isTablet) {
			//Place tabs on actionbar
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowHomeEnabled(false);
			
			contactsTab = actionBar.newTab()
		    		.setText(getString(R.string.contactstab))
		    		.setTabListener(this);
			// Adding the first tab to a tab-mode action bar selects it, so onTabSelected shows the
			// contacts screen without an explicit call.
			actionBar.addTab(contactsTab);

			historyTab = actionBar.newTab()
		    		.setText(getString(R.string.historytab))
		    		.setTabListener(this);
			actionBar.addTab(historyTab);

			messagesTab = actionBar.newTab()
		    		.setText(getString(R.string.messagestab))
		    		.setTabListener(this);
			actionBar.addTab(messagesTab);
			
			consumptionTab = actionBar.newTab()
		    		.setText(getString(R.string.consumptiontab))
		    		.setTabListener(this);
			actionBar.addTab(consumptionTab);

			otherAppsTab = actionBar.newTab()
		    		.setText(getString(R.string.otherappstab))
		    		.setTabListener(this);
			actionBar.addTab(otherAppsTab);

			aboutTab = actionBar.newTab()
		    		.setText(getString(R.string.abouttab))
		    		.setTabListener(this);
			actionBar.addTab(aboutTab);
			
			// Swiping the menu open is turned off on tablets because the tabs already provide
			// navigation.
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			setTitle(getString(R.string.phonetab));
			
			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			setSlidingActionBarEnabled(true);
			
			PhoneScreen phoneScreen = PhoneScreen.newInstance();
			// The "phone_screen" tag is what onBackPressed uses to find this fragment later.
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, phoneScreen, "phone_screen")
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
		}
		
		// Saved state wins over the launching intent, so a recreated activity does not re-read the
		// intent's action. For example, extras with action 4 set currentTab to ACTION_SHOW_SMS,
		// and onResume then opens the messages screen.
		Bundle extras = savedInstanceState;
		if (extras == null) {
			Intent intent = this.getIntent();
			extras = intent == null ? null : intent.getExtras();
		}
		if (extras != null){
			// The action key holds one int, so at most one of these checks matches even though
			// each one reads it again.
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_SMS)
				currentTab = ACTION_SHOW_SMS;
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_MC)
				currentTab = ACTION_SHOW_MC;
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_AVSCREEN){
				// Picks an active audio/video session. If one exists, CallScreenActivity opens
				// with its id and callType 3; if none exists, nothing is shown.
				final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>(){
					@Override
					public boolean apply(NgnAVSession session) {
						return (session != null && session.isActive());
					}});
				if(avSession != null){
					final Intent i = new Intent();
					
					i.setClass(this, CallScreenActivity.class);
					i.putExtra("SipSession", avSession.getId());
					i.putExtra("callType", 3);
					startActivity(i);
				}
			}
		}
	}
	
	@Override
	  public void onBackPressed() {
		// On phones, Back first returns from an SMS thread to the SMS list. From the phone screen
		// it falls through to the default behaviour, and from any other screen it goes back to the
		// phone screen.
		if (!isTablet){
			SmsThreadScreen smsThreadScreen = (SmsThreadScreen) getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
			PhoneScreen phoneScreen = (PhoneScreen) getSupportFragmentManager().findFragmentByTag("phone_screen");
			if (smsThreadScreen != null){
				if (smsThreadScreen.isVisible()){
					SmsHistoryScreen smsScreen = SmsHistoryScreen.newInstance();
					
					getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container, smsScreen)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commit();
					setTitle(getString(R.string.messagestab));
				}
			}
			else if (phoneScreen != null){
				if (phoneScreen.isVisible())
					super.onBackPressed();
			}
			else {
				PhoneScreen pScreen = PhoneScreen.newInstance();
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, pScreen, "phone_screen")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.commit();
				setTitle(getString(R.string.phonetab));
			}
		}
		else super.onBackPressed();
	  }

	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every resume, not only the first, so the credentials screen keeps
		// reappearing until registration succeeds or the user cancels.
		if(! mSipService.isRegistered()){
			Intent registerI = new Intent(this, PreferencesScreen.class);
			registerI.putExtra("isAutoCall", true);
			startActivityForResult(registerI, PICK_CREDENTIALS_REQUEST);
		}
		
		if (currentTab == ACTION_SHOW_SMS) {
			// On tablets, selecting the tab calls onTabSelected. That callback replaces the
			// fragment and sets currentTab itself, so no reset is needed here.
			if (isTablet)
				actionBar.selectTab(messagesTab);
			else{
				SmsHistoryScreen smsScreen = SmsHistoryScreen.newInstance();
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, smsScreen)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.commit();
				setTitle(getString(R.string.messagestab));
				currentTab = ACTION_NONE;
			}
		}
		
		if (currentTab == ACTION_SHOW_MC) {
			if (isTablet)
				actionBar.selectTab(historyTab);
			else{
				HistoryScreen hScreen = HistoryScreen.newInstance();
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, hScreen)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.commit();
				setTitle(getString(R.string.historytab));
				currentTab = ACTION_NONE;
			}
		}
		
		if (currentTab == ACTION_NONE && phoneTab != null)
			actionBar.selectTab(phoneTab);
		
		// These tab references are assigned only on tablets, so on phones the null checks skip
		// every one of these selections.
		if (currentTab == ACTION_SHOW_CONSUMPTION && consumptionTab != null)
			actionBar.selectTab(consumptionTab);

		if (currentTab == ACTION_SHOW_CONTACTS && contactsTab != null)
			actionBar.selectTab(contactsTab);
		
		if (currentTab == ACTION_SHOW_OTHER_APPS && otherAppsTab != null)
			actionBar.selectTab(otherAppsTab);
		
		if (currentTab == ACTION_SHOW_ABOUT && aboutTab != null)
			actionBar.selectTab(aboutTab);
	}
	/**
	 * Builds a single-line TextView with the bundled font at size 16, filling its parent. The
	 * second argument is used as a background resource id, not as a raw colour value.
	 */
	private TextView createTab(String titleText, int tabBackgroundColor) {
        TextView tv = new TextView(this);
        tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf"));
        tv.setText(titleText);
        tv.setTextSize(16);
        tv.setBackgroundResource(tabBackgroundColor);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        tv.setMaxLines(1);
        tv.setMinLines(1);

        return tv;
    }
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Window window = getWindow();
		// Requests a 32-bit window surface for this activity.
		window.setFormat(PixelFormat.RGBA_8888);
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case PICK_CREDENTIALS_REQUEST:{
				// RESULT_OK starts NativeService. A cancel that carries data clears notifications
				// and closes the activity. A cancel without data does neither, so the next
				// onResume opens the preferences screen again if SIP is still unregistered.
				if(resultCode == Activity.RESULT_OK){
					Intent i = new Intent(this, NativeService.class);
					startService(i);
				}
				if (resultCode == Activity.RESULT_CANCELED && data != null)
				{
					mEngine.cancelAllNotif();
					finish();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null){
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_SMS)
				currentTab = ACTION_SHOW_SMS;
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_MC)
				currentTab = ACTION_SHOW_MC;
			if (extras.getInt("action", ACTION_NONE) == ACTION_SHOW_AVSCREEN){
				final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>(){
					@Override
					public boolean apply(NgnAVSession session) {
						return (session != null && session.isActive());
					}});
				if(avSession != null){
					final Intent i = new Intent();
					
					i.setClass(this, CallScreenActivity.class);
					i.putExtra("SipSession", avSession.getId());
					i.putExtra("callType", 3);
					startActivity(i);
				}
			}
		}
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any failure while restoring the tab is swallowed, so the bar keeps whichever tab it
        // already selected.
        try {
            if(savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM) && isTablet) {
                    this.getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
            }
        } catch (Exception e) {
        }
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Serialize the selected tab in the action bar
            try {
                // Phones have no tabs, so only tablets store a navigation index.
                if (isTablet)
                	outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, this.getActionBar().getSelectedNavigationIndex());
            } catch (Exception e) {
            }
    }
 
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
                // The home button toggles the sliding menu, matching the up arrow turned on for
                // phones.
                case android.R.id.home:
                	this.toggle();
                        break;
                default:
                        ret = super.onOptionsItemSelected(item);
                        break;
        }
        return ret;
    }

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// Reselecting a tab runs the full selection again, which builds a fresh fragment and
		// replaces the current one.
		onTabSelected(tab, ft);
	}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tabs are told apart by their text compared with the string resources, so each label must
		// be distinct. The FragmentTransaction argument goes unused because every switch commits
		// its own support-library transaction.
		if (tab.getText().equals(getString(R.string.contactstab))){
			ContactsScreen contactsScreen = ContactsScreen.newInstance(false);
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, contactsScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_CONTACTS;
		}
		if (tab.getText().equals(getString(R.string.historytab))){
			HistoryScreen histScreen = HistoryScreen.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, histScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_MC;
		}
		
		if (tab.getText().equals(getString(R.string.messagestab))){
			SmsHistoryScreen smsScreen = SmsHistoryScreen.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, smsScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_SMS;
		}
		
		if (tab.getText().equals(getString(R.string.consumptiontab))){
			ConsumptionScreen cScreen = ConsumptionScreen.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, cScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_CONSUMPTION;
		}
		if (tab.getText().equals(getString(R.string.otherappstab))){
			OtherAppsScreen oAppsScreen = OtherAppsScreen.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, oAppsScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_OTHER_APPS;
		}
		if (tab.getText().equals(getString(R.string.abouttab))){
			AboutScreen aScreen = AboutScreen.newInstance();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, aScreen)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentTab = ACTION_SHOW_ABOUT;
		}
	}

	/**
	 * Nothing needs undoing here, because the next selection replaces the fragment in the shared
	 * container.
	 */
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}
	
	public void toggleSlidingMenu(){
		menu.toggle();
	}
	
	/**
	 * This overload receives every setTitle(String) call in this class and applies the Geogtq-Md
	 * typeface span over the whole text before setting it on the action bar.
	 */
	public void setTitle(String title) {
		SpannableString s = new SpannableString(title);
	    s.setSpan(new TypefaceSpan(this, "Geogtq-Md"), 0, s.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    actionBar.setTitle(s);
	}
}
