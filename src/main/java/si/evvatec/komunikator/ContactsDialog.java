/*
 * Lists one contact's phone numbers as radio buttons and lets the user call or message the checked
 * one. newInstance stores the contact name and the number-to-type map both in fields and in the
 * arguments, and onCreateView rebuilds the fields from the arguments when they are missing.
 * onCreateView then builds the radio group, preselects a number and wires the call and SMS
 * buttons, which read the number from the checked button's text. Preferences are read again on
 * each button press, so isRegistered, isFix and domain are current before makeVoiceCall builds a
 * SIP URI. 112 and 113 go to the phone dialer when a SIM is present; other numbers open
 * CallScreenActivity for a new audio session.
 */
package si.evvatec.komunikator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnPredicate;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evvatec.komunikator.util.PhoneNumbersUtils;

public class ContactsDialog  extends DialogFragment {

    private final Engine mEngine;
    private final INgnSipService mSipService;
    private final INgnNetworkService mNetworkService;
    private String mSelectedContact;
    /**
     * Maps each phone number to its Phone.TYPE_* value. The map given to newInstance is held
     * directly, so the clear at the end of onCreateView also empties the caller's map.
     */
    HashMap <String, Integer> numbers;
    /**
     * Filled by loadPreferences, which must run before makeVoiceCall so that the SIP URI gets the
     * right domain.
     */
    private String domain = "";
    private boolean isRegistered;
    private boolean isFix;
    /**
     * Text of the checked button, such as "Mobile: 041123456". The part after the first colon,
     * trimmed, is used as the number.
     */
    private String checkedButton = "";
    private boolean isTablet;
    private Typeface customTypeface;
    
    public ContactsDialog() {
        mEngine = (Engine)Engine.getInstance();
        mSipService = mEngine.getSipService();   
        mNetworkService = mEngine.getNetworkService();
    }
    
    public static ContactsDialog newInstance (String selectedContact, HashMap <String, Integer> numbers) {
        ContactsDialog dialog = new ContactsDialog();
        dialog.setSelectedContact(selectedContact);
        dialog.setNumbers(numbers);
        // A copy is kept in the arguments, so a dialog that the system recreates lists the numbers.
        Bundle args = new Bundle();
        args.putString("selectedContact", selectedContact);
        args.putSerializable("numbers", new HashMap<String, Integer>(numbers));
        dialog.setArguments(args);
        return dialog;
    }
    
    private void setSelectedContact(String selectedContact) {
    	mSelectedContact = selectedContact;
    }
    
    private String getSelectedContact() {
    	return mSelectedContact;
    }
    
    private void setNumbers(HashMap <String, Integer> numbers) {
    	this.numbers = numbers;
    }
    
    private HashMap <String, Integer> getNumbers() {
    	return numbers;
    }  
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.action_selector_numbers, container);
    	// Numbers is null only when the dialog was built without newInstance, as on system
    	// recreation. The argument map is copied again so that the clear at the end leaves the
    	// arguments intact.
    	if (numbers == null) {
    		setSelectedContact(getArguments().getString("selectedContact"));
    		setNumbers(new HashMap<String, Integer>((HashMap<String, Integer>) getArguments().getSerializable("numbers")));
    	}
    	isTablet = getResources().getBoolean(R.bool.isTablet);
    	customTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
   
    	TextView title = (TextView) v.findViewById(R.id.dialog_title);
    	title.setText(mSelectedContact);

        // requestFeature has to come before the dialog gets its content. DialogFragment sets that
        // content only after onCreateView returns, so the call works here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
    	final LinearLayout numbersLayout = (LinearLayout) v.findViewById(R.id.layout_top);
    	numbersLayout.removeAllViews();
    	LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	lparams.setMargins(20, 0, 0, 0);
    	
    	RadioGroup rg = new RadioGroup(getActivity());
    	rg.setOrientation(LinearLayout.VERTICAL);
    	
        // With an empty map no radio group is added and neither button gets a listener.
        if (numbers.size() != 0) {
        	String number;
        	int type;
        	String strType;
        	for (Iterator <String> it = numbers.keySet().iterator(); it.hasNext(); ) 
        	{
            	RadioButton rb;
        		number = it.next();
        		type = numbers.get(number);
        		// Home, mobile, work and both fax types get their label, and anything else Other.
        		strType = "Other: ";
        		// A null key gets no button.
        		if (number != null) {
        			if (type == Phone.TYPE_HOME)
        				strType = "Home: ";
        			else if (type == Phone.TYPE_MOBILE)
        				strType = "Mobile: ";
        			else if (type == Phone.TYPE_WORK)
        				strType = "Work: ";
        			else if (type == Phone.TYPE_FAX_WORK || type == Phone.TYPE_FAX_HOME)
        				strType = "Fax: ";
        		
        			rb = new RadioButton(getActivity());
        			// The button is added to the group before check is called because the group
        			// gives a child without an id a generated one, which check needs.
        			rg.addView(rb);
        			rb.setText(strType + number);
        			rb.setTypeface(customTypeface);
        			// A single number is checked whatever its type. With several numbers each
        			// mobile one is checked in turn, so the last mobile in the map's iteration
        			// order stays checked. With no mobile number nothing is checked.
        			if (numbers.size() == 1) {
        				rg.check(rb.getId());
        				checkedButton = rb.getText().toString();
            		}
        			else {
        				if (type == Phone.TYPE_MOBILE) {
        					rg.check(rb.getId());
        					checkedButton = rb.getText().toString();
        				}
        			}
        		}
        	}
        	numbersLayout.addView(rg);
        	// The listener is attached after the preselection, which therefore sets checkedButton
        	// itself. Afterwards the listener copies the text of whichever child has the new
        	// checked id.
        	rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        		public void onCheckedChanged(RadioGroup rg, int checkedId) {
        			 for (int i = 0; i < rg.getChildCount(); i++) {
                        RadioButton btn = (RadioButton) rg.getChildAt(i);
                        if (btn.getId() == checkedId) {
                        	checkedButton = btn.getText().toString();
                            break;
                        }
                     }
        		}
        	});
            final Button dialBtn = (Button) v.findViewById(R.id.action_call_num);
            dialBtn.setTypeface(customTypeface);
            dialBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// Reads the preferences again so that isRegistered and domain are current
                	// before the call.
                	loadPreferences();
                	try {
                		// With nothing checked, checkedButton is "" and split gives one element.
                		// Index 1 then throws, and the catch leaves the dialog open with no call
                		// placed and says that the number is not valid.
                		makeVoiceCall(checkedButton.split(":")[1].trim());
                		// The dialog is removed whenever makeVoiceCall returns without throwing,
                		// even when it returns false.
                		getActivity().getSupportFragmentManager().beginTransaction().remove(ContactsDialog.this).commit();
                	}
                	catch (Exception e){
                		Toast.makeText(getActivity(), getString(R.string.numbervalidation), Toast.LENGTH_SHORT).show();
                	}
                }
            });
        
            Button smsBtn = (Button) v.findViewById(R.id.action_sms_num);
            smsBtn.setTypeface(customTypeface);
            smsBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	loadPreferences();
                	// Fixed-line accounts get no messaging, and this is checked before
                	// registration.
                	if (isFix) {
                		Toast.makeText(getActivity(), getString(R.string.nomessagesforfix), Toast.LENGTH_LONG).show();
                	}
                	else {
                		if (isRegistered) {
                			try {
                				// The dialog is removed first. Then the message thread for the
                				// extracted number replaces the content of fragment_container
                				// under the tag "sms_thread_screen", and the activity title
                				// changes to the messages tab.
                				SmsThreadScreen smsThreadScreen = SmsThreadScreen.newInstance(checkedButton.split(":")[1].trim());
                				getActivity().getSupportFragmentManager().beginTransaction().remove(ContactsDialog.this).commit();
                				FragmentTransaction ft = getFragmentManager().beginTransaction(); 
                		        ft.replace(R.id.fragment_container, smsThreadScreen, "sms_thread_screen");
                		        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                		        ft.commit();
                		        ((MainActivity) getActivity()).setTitle(getString(R.string.messagestab));
                			}
                			catch (Exception e) {
                				// With nothing checked the dialog stays open, as for a call.
                				Toast.makeText(getActivity(), getString(R.string.numbervalidation), Toast.LENGTH_SHORT).show();
                			}
                		}
                		else {
                			Toast.makeText(getActivity(), getString(R.string.notregistered), Toast.LENGTH_SHORT).show();
                		}
                	}
                }
            });
        }
        // Runs on every creation of the view, including when the map was empty.
        numbers.clear();
        
        return v;
    }
    
    private void loadPreferences() {
    	// If reading fails, the fallback is not registered, not fixed-line and the komunikator
    	// domain.
    	try {
	        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
	        isRegistered = sharedPreferences.getBoolean("registered", false);
	        isFix = sharedPreferences.getBoolean("isFix", false);
	        if (isFix) {
	        	domain = getString(R.string.fixdomain);
	        }
	        else {
                domain = getString(R.string.komunikatordomain);
	        }
    	}
    	catch (Exception e) {
    		isRegistered = false;
    		isFix = false;
            domain = getString(R.string.komunikatordomain);
    	}
    }
    
    /**
     * True only when a telephony service exists and reports a SIM card.
     */
    boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null && tm.hasIccCard());
    }

    boolean makeVoiceCall(String phoneNumber)
    {

        // Only the exact strings 112 and 113 go to the phone dialer through ACTION_CALL, and only
        // when a SIM is present. This path skips the registration check. It returns false if no
        // activity handles the intent.
        if(this.hasTelephony() && (phoneNumber.equals("112") || phoneNumber.equals("113")) )
        {
            try
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
            catch (ActivityNotFoundException e)
            {
                return false;
            }
            return true;
        }
    	// Every other number needs a registered account.
    	if (!isRegistered)
    	{ 
            Toast.makeText(getActivity(), getString(R.string.notregistered), Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
        // The number is normalised by PhoneNumbersUtils and placed in sip:number@domain. For
        // example, with domain d, "041123456" gives sip:<normalised>@d. A null from
        // makeValidSipUri aborts the call.
        final String validUri = NgnUriUtils.makeValidSipUri(
        		String.format("sip:%s@%s", PhoneNumbersUtils.getValidPhoneNumber(phoneNumber), domain));
        if (validUri == null) return false;
        
        // A session counts as busy only when it is active and held by neither side, so a held call
        // does not block a new one.
        final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
				@Override
				public boolean apply(NgnAVSession session) {
					return (session != null) && session.isActive() && !session.isLocalHeld() && !session.isRemoteHeld();
				}
			});
        if (avSession != null)
        {
        	Toast.makeText(getActivity(), "Already in a call", Toast.LENGTH_SHORT).show();
        	return false;
        }
        // New outgoing audio session on the SIP service's stack. Its id identifies it to
        // CallScreenActivity.
        final NgnAVSession newAvSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.Audio);
        
        // show call screen
        // The call screen is started with the session id before makeCall runs. The value 2 is
        // passed through unchanged.
        Intent i = new Intent();
        i.setClass(getActivity(), CallScreenActivity.class);
        i.putExtra("SipSession", newAvSession.getId());
        i.putExtra("callType", 2);
        startActivity(i);
        // Returns makeCall's result, which the dial button ignores.
        return newAvSession.makeCall(validUri);
    }  	
}
