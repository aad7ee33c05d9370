/*
 * Shows a title-less dialog for a number picked from the call history, offering a voice call or a
 * message thread. Both button handlers first call loadPreferences, so the registration flag, the
 * fix flag and the SIP domain come from the "KomunikatorPreferences" shared preferences at click
 * time. makeVoiceCall sends 112 and 113 to the platform dialer when a SIM card is present. For any
 * other number it builds a SIP URI with that domain, starts an outgoing audio session and opens
 * CallScreenActivity with the session id. The dialog removes itself after a call attempt, and
 * after a registered SMS choice it hands the number to SmsThreadScreen.
 */
package si.evvatec.komunikator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnPredicate;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evvatec.komunikator.util.PhoneNumbersUtils;

public class HistoryDialog extends DialogFragment {
	
	/**
	 * isRegistered, isFix and domain are set only by loadPreferences, which runs at the start of
	 * each button click.
	 */
	private boolean isRegistered;
	private boolean isFix;
	private boolean isTablet;
	private Typeface customTypeface;
	private String mSelectedNumber;
	private String domain = "";
	
	private final Engine mEngine;
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;
	
	/**
	 * The services come from the Engine singleton, so the engine must exist whenever this fragment
	 * is built, including when the system recreates it through this public no-argument
	 * constructor.
	 */
	public HistoryDialog(){
		mEngine = (Engine) Engine.getInstance();
		mSipService = mEngine.getSipService();
		mNetworkService = mEngine.getNetworkService();
	}
	
	
	public static HistoryDialog newInstance(final String selectedNumber){
		final HistoryDialog historyDialog = new HistoryDialog();
		historyDialog.setSelectedNumber(selectedNumber);
		// Kept in the arguments too, so a dialog that the system recreates has its number.
		final Bundle args = new Bundle();
		args.putString("selectedNumber", selectedNumber);
		historyDialog.setArguments(args);
		return historyDialog;
	}
	
	/**
	 * onCreateView overwrites this value from the arguments, so the arguments bundle is what the
	 * dialog actually uses.
	 */
	private void setSelectedNumber(final String selectedNumber) {
		this.mSelectedNumber = selectedNumber;
	}
	
	private String getSelectedNumber() {
		return this.mSelectedNumber;
	}	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		final View v = inflater.inflate(R.layout.action_selector, container);
		// Precondition: the dialog was made through newInstance; otherwise getArguments() returns
		// null.
		mSelectedNumber = getArguments().getString("selectedNumber");
		isTablet = getResources().getBoolean(R.bool.isTablet);
		customTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
		
		
		final TextView title = (TextView) v.findViewById(R.id.dialog_title);
		title.setText(mSelectedNumber);
		// With the window title removed, the dialog_title view holding the number is the only
		// heading.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		
		final Button dialBtn = (Button) v.findViewById(R.id.action_call);
		dialBtn.setTypeface(customTypeface);
		dialBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The preferences are reloaded here so the call sees the current registration
				// state and domain.
				loadPreferences();
				makeVoiceCall(mSelectedNumber);
				// The dialog is removed whatever makeVoiceCall returned.
				getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialog.this).commit();
			}
		});
		
		final Button smsBtn = (Button) v.findViewById(R.id.action_sms);
		smsBtn.setTypeface(customTypeface);
		smsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadPreferences();
				// Fix accounts get only a toast for messaging, whether or not they are registered.
				if(isFix){
					Toast.makeText(getActivity(), getString(R.string.nomessagesforfix), Toast.LENGTH_LONG).show();
				} else {
					if(isRegistered){
						// The dialog is removed first. SmsThreadScreen then replaces the
						// fragment_container content under the tag "sms_thread_screen".
						getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialog.this).commit();
						final SmsThreadScreen smsThreadScreen = SmsThreadScreen.newInstance(mSelectedNumber);
				        final FragmentTransaction ft = getFragmentManager().beginTransaction();      
				        ft.replace(R.id.fragment_container, smsThreadScreen, "sms_thread_screen");
				        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				        ft.commit();
				        ((MainActivity) getActivity()).setTitle(getString(R.string.messagestab));
					} else {
						Toast.makeText(getActivity(), getString(R.string.notregistered), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		return v;
	}
	
	/**
	 * If any step throws, the fields fall back to not registered, not fix, and the komunikator
	 * domain.
	 */
	private void loadPreferences() {
		try {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
			
			isRegistered = sharedPreferences.getBoolean("registered", false);
			isFix = sharedPreferences.getBoolean("isFix", false);
			if(isFix){
				domain = getString(R.string.fixdomain);
			} else {
				domain = getString(R.string.komunikatordomain);
			}
		} catch (Exception e) {
			isRegistered = false;
			isFix = false;
			domain = getString(R.string.komunikatordomain);
		}
	}
	
	boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM card must be present (hasIccCard), not just a TelephonyManager.
        return tm !=null && tm.hasIccCard();
    }
	
	boolean makeVoiceCall(String phoneNumber){
		boolean returnValue = true;
		// Only the exact strings "112" and "113", and only with a SIM card, use the system dialer
		// through ACTION_CALL. For example, "113" without a SIM falls through to the SIP branches,
		// so an unregistered user gets the toast and false.
		if(hasTelephony() && (phoneNumber.equals("112") || phoneNumber.equals("113"))){
			try {
	            Intent callIntent = new Intent(Intent.ACTION_CALL);
	            callIntent.setData(Uri.parse("tel:"+phoneNumber));
	            startActivity(callIntent);
	         } catch (ActivityNotFoundException activityException) {
	            returnValue=false;
	         }
		}else if(!isRegistered){
			Toast.makeText(getActivity(), getString(R.string.notregistered), Toast.LENGTH_SHORT).show();
			returnValue = false;
		}else {
			// The number is normalised by PhoneNumbersUtils and placed in "sip:<number>@<domain>".
			// If makeValidSipUri returns null, the method returns false without a toast.
			String validUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", PhoneNumbersUtils.getValidPhoneNumber(phoneNumber), domain));
			
			if (validUri == null) {
				return false;
			}
			// A session blocks a new call only when it is active and held on neither side, so a
			// held call still lets a second call start.
			final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
				@Override
				public boolean apply(NgnAVSession session) {
					return (session != null && session.isActive() && !session.isLocalHeld() && !session.isRemoteHeld());
				}
			});
			if (avSession != null) {
				Toast.makeText(getActivity(),
						"Already in a call",
						Toast.LENGTH_SHORT).show();
				returnValue = false;
			}else{
				// The call screen is started before makeCall. The method's result is makeCall's
				// result for the new session.
				final NgnAVSession newAvSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.Audio);
                final Intent i = new Intent();
                i.setClass(getActivity(), CallScreenActivity.class);
                i.putExtra("SipSession",newAvSession.getId());
                i.putExtra("callType",2);
                startActivity(i);
                returnValue = newAvSession.makeCall(validUri);
			}
		}
		return returnValue;
	}
	
}
