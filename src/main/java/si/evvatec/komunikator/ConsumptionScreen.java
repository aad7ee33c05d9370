/*
 * Shows the account's spending. When the view is created it reads the stored credentials, starts a
 * ThreadedConsumptionRequest and shows a progress dialog. The Runnable passed to the request fills
 * in the total, GSM and moneta amounts, and for each quota it adds a label and a TextProgressBar
 * before closing the dialog. The options menu offers exit, which stops the engine and
 * NativeService, and a sign-in/out entry that unregisters when registered and opens
 * PreferencesScreen for new credentials. The Engine singleton and its SIP and network services are
 * looked up once, in the constructor.
 */
package si.evvatec.komunikator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;

import si.evvatec.komunikator.util.Quota;
import si.evvatec.komunikator.util.TextProgressBar;
import si.evvatec.komunikator.util.ThreadedConsumptionRequest;
import si.evvatec.komunikator.util.XmlToObjectMapper;

public class ConsumptionScreen  extends Fragment{
	
	private static String TAG = ConsumptionScreen.class.getCanonicalName();
    private final Engine mEngine;
    private final INgnSipService mSipService;
    private final INgnNetworkService mNetworkService;
    private TextView mConsumption;  
    private TextView mMoneta;
    private TextView mGsm;
    private LinearLayout mConsumptionLayout;
    private TextView mQuotasTitle;
    private View mQuotasDelimiter;
    private boolean isRegistered;
    private String username, password;
    Typeface customTypeface;
    private boolean isTablet;

    /**
     * Fragments are rebuilt through this no-argument constructor, so the services come from the
     * Engine singleton rather than from arguments.
     */
    public ConsumptionScreen() {
        mEngine = (Engine)Engine.getInstance();
        mSipService = mEngine.getSipService();   
        mNetworkService = mEngine.getNetworkService();
    }
    
    /**
     * setHasOptionsMenu makes the host route onPrepareOptionsMenu and onOptionsItemSelected to
     * this fragment.
     */
    public static ConsumptionScreen newInstance() {
    	ConsumptionScreen myScreen = new ConsumptionScreen();
    	myScreen.setHasOptionsMenu(true);
        return myScreen;
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	isTablet = getResources().getBoolean(R.bool.isTablet);
    	View v = inflater.inflate(R.layout.screen_consumption, container, false);
    	mConsumption = (TextView) v.findViewById(R.id.consumptionVal);
    	mMoneta = (TextView) v.findViewById(R.id.monetaVal);
    	mGsm = (TextView) v.findViewById(R.id.gsmVal);
    	mConsumptionLayout = (LinearLayout) v.findViewById(R.id.consumption_layout);
    	mQuotasTitle = (TextView) v.findViewById(R.id.consumption_quotas);
    	mQuotasDelimiter = v.findViewById(R.id.consumption_quotas_delimiter);
    	
    	// Must come before the request is built, because it fills in the username and password
    	// used there. When nothing is stored, the defaults from loadPreferences are sent as they
    	// are.
    	loadPreferences();
    	
        // replaceFirst swaps a leading "386" of the username for "0", e.g. "38641123456" becomes
        // "041123456".
        final ThreadedConsumptionRequest tReq = new ThreadedConsumptionRequest(username.replaceFirst("^386", "0"), password);
    	// The indeterminate dialog is dismissed in the Runnable, either early when the fragment is
    	// detached or after the views are filled.
    	final ProgressDialog progDialog = ProgressDialog.show(getActivity(), null,getResources().getText(R.string.fetchingdata), true);
    	
        tReq.start(new Runnable() {
            public void run() {
            	// The user may have left this screen before the answer came.
            	if (!isAdded()) {
            		progDialog.dismiss();
            		return;
            	}
            	XmlToObjectMapper xtom = tReq.getResults();
            	String consumption;
            	// The total is the float sum of the two amounts, e.g. "12.5" and "3.25" give
            	// "15.75". A null or non-numeric value goes to the catch, which shows "?" and a
            	// toast.
            	try {
                	consumption = String.valueOf(
                			Float.parseFloat(xtom.getConsumption()) + Float.parseFloat(xtom.getMoneta())); 
            	}
            	catch (Exception e)
            	{
            		consumption = "?"; 
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            	}
            	mConsumption.setText(consumption + " \u20ac");    
            	// These two fields show the raw strings as received, not the parsed values, so
            	// they are filled even when the total is "?".
            	mGsm.setText(xtom.getConsumption() + " \u20ac");
            	mMoneta.setText(xtom.getMoneta() + " \u20ac");
            	// The quota title and delimiter are made visible only here, when at least one
            	// quota came back. The widgets are appended below the content already in the
            	// layout.
            	if (!xtom.getQuotas().isEmpty()) {
            		TextProgressBar progressBar;
        			mQuotasTitle.setVisibility(View.VISIBLE);
        			mQuotasDelimiter.setVisibility(View.VISIBLE);
        			TextView textView;
        			View view;
        			LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        			// Spacer 60 pixels high, added once after the last quota.
        			LayoutParams spacerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 60);

	    	    	// Loaded once for each result and shared by every quota label.
	    	    	customTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");

            		for (Quota quota : xtom.getQuotas()) {
    		            int padding_in_dp = 20; 
    		            final float scale = ConsumptionScreen.this.getResources().getDisplayMetrics().density;
    		            // Converts dp to pixels with rounding: at density 1.5, 20 * 1.5 + 0.5 =
    		            // 30.5, which casts to 30 px; at density 2.0 it is 40 px.
    		            int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
    		            
            			textView = new TextView(getActivity());
            			textView.setLayoutParams(lparams);
            			textView.setText(quota.getShortDescription() + " (" + quota.getUnit() + ")");
            			textView.setTextSize(18);
            			textView.setBackgroundColor(getResources().getColor(R.color.red_grey));
            			textView.setTypeface(customTypeface);
            			// Labels are padded on the left and, by half that amount, on top. Bars get
            			// full padding left and right and half on top and bottom.
            			textView.setPadding(padding_in_px, padding_in_px / 2, 0, 0);
		            	if(isTablet)
		            	{
		            		textView.setTextColor(getResources().getColor(R.color.grey_font));
		            	}
		            	else
		            	{
		            		textView.setTextColor(getResources().getColor(R.color.grey_font));
		            	}
            			progressBar = new TextProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            			progressBar.setLayoutParams(lparams);
            			progressBar.setPadding(padding_in_px, padding_in_px / 2, padding_in_px, padding_in_px / 2);
            			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_background));
            			// Integer.parseInt needs whole-number strings. For example, available
            			// "500" and used "120" fill the bar to 120 of 500 and show "120 / 500".
            			progressBar.setMax(Integer.parseInt(quota.getAvailable()));
            			progressBar.setProgress(Integer.parseInt(quota.getUsed()));
            			progressBar.setText(quota.getUsed() + " / " + quota.getAvailable());
            			progressBar.setTextSize(36);
            			progressBar.setTextColor(getResources().getColor(R.color.grey_font));
            			progressBar.setBackgroundColor(getResources().getColor(R.color.red_grey));
            			// Each label is added just before its bar, so the pairs appear in quota
            			// order.
            			mConsumptionLayout.addView(textView);
            			mConsumptionLayout.addView(progressBar);
            		}
            		view = new View(getActivity());
            		view.setLayoutParams(spacerParams);
			    	view.setBackgroundColor(getResources().getColor(R.color.red_grey));
            		mConsumptionLayout.addView(view);
            	}
            	progDialog.dismiss();
            }
        });

        return v;
    }
    
    private void loadPreferences() {
        // Same preferences file that ContactsDialog reads. The values here are read only when the
        // view is created, and isRegistered then sets the menu title.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
        isRegistered = sharedPreferences.getBoolean("registered", false);
        username = sharedPreferences.getString("uname", "");
        password = sharedPreferences.getString("pass", "");
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu){
    	// The menu is cleared and inflated again each time it is prepared, so the title of the
    	// second item (index 1) follows the stored flag. That flag can differ from
    	// mSipService.isRegistered(), which the register action checks.
    	menu.clear();
    	MenuInflater inflater = getActivity().getMenuInflater();
    	inflater.inflate(R.menu.menu_consumptionscreen, menu);
        if (isRegistered) {
        	menu.getItem(1).setTitle(getString(R.string.signoutopt));
        } 
        else {
        	menu.getItem(1).setTitle(getString(R.string.signinopt));
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        switch (item.getItemId()) {
        	case R.id.exit:
    			// Exit stops the engine and NativeService and finishes the activity only when the
    			// engine is started; otherwise the item does nothing. Any exception still finishes
    			// the activity.
    			try {
		            if(mEngine.isStarted())
		            {
		                mEngine.stop();
		                Intent i = new Intent(getActivity(), NativeService.class);
		                getActivity().stopService(i);
		                getActivity().finish();
		            }
	                
	    		} catch (Exception e) {
	    			getActivity().finish();
	    		}
    			break;
        	case R.id.register:
        		// Both branches open PreferencesScreen through the activity, so the result reaches
        		// the activity under MainActivity.PICK_CREDENTIALS_REQUEST. The registered branch
        		// unregisters first and ignores the return value.
        		if (mSipService.isRegistered()) {
            		sendUnRegister();
            		Intent i = new Intent(getActivity(), PreferencesScreen.class);
                	i.putExtra("isAutoCall", false);
                    getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
        		}
        		else {
                	Intent i = new Intent(getActivity(), PreferencesScreen.class);
                	i.putExtra("isAutoCall", false);
                    getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
        		}
        		break;
        	default:
        		return super.onOptionsItemSelected(item);
        }
        // Returning true marks exit and register as handled; other items go to the superclass.
        return true;
    	}
    
    /**
     * Unregisters only when the engine is started and the SIP service reports registration. It
     * returns unRegister's result in that case and false otherwise.
     */
    boolean sendUnRegister()
    {
    	if(mEngine.isStarted()){
	    	if(mSipService.isRegistered())
	    	{
	    		return mSipService.unRegister();
	    	}
    	}
    	return false;
    }
}
