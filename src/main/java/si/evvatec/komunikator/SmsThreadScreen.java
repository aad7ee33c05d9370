/*
 * Shows the conversation with one number as chat bubbles, lets the user type and send a text over
 * SIP, and keeps a running count of characters left and message parts in the title. The number
 * comes from the arguments set in newInstance, and the display name is resolved from the phone's
 * contacts. sendMessage sends through an NgnMessagingSession and remembers the text. When
 * NativeService broadcasts CUSTOM_INTENT, the receiver writes that text as an outgoing entry and
 * replaces this screen with a fresh one to reload the list. onDestroy releases the DbAdapter
 * opened in onActivityCreated, the list cursor and the receiver.
 */
package si.evvatec.komunikator;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evvatec.komunikator.db.DbAdapter;
import si.evvatec.komunikator.util.PhoneNumbersUtils;
import si.evvatec.komunikator.util.TimeAndDateUtils;

/*Thread of particular message (individual chat)*/
public class SmsThreadScreen extends ListFragment {

    private static String TAG = SmsThreadScreen.class.getCanonicalName();

    private static final int DELETE_ID = Menu.FIRST;

    private final Engine mEngine = (Engine) Engine.getInstance();
    private final INgnSipService mSipService = mEngine.getSipService();
    private final INgnNetworkService mNetworkService = mEngine.getNetworkService();
    private InputMethodManager mInputMethodManager;
    private EditText mEtCompose;
    private Button mBtSend;
    private DbAdapter dbAdapter;
    /**
     * Number of the other party; sRemotePartyName holds its contact name, the number itself, or
     * "Unknown".
     */
    private String sRemoteParty;
    private String sRemotePartyName;
    /**
     * Text of the last message sendMessage delivered; the receiver stores it when the sent
     * broadcast arrives.
     */
    private String lastContent;
    /**
     * Registered in onCreateView and unregistered in onDestroy; a new one is created every time
     * the view is.
     */
    private BroadcastReceiver mSmsReceiver;
    /**
     * Characters left in the current SMS part and number of parts, shown in the title as "name
     * (160/1)"; 160 and 1 are the values for empty text.
     */
    private int charNum = 160;
    private int smsNum = 1;
    private Typeface customTypeface;
    private TextView title;

    public static SmsThreadScreen newInstance(String remoteNumber) {
        SmsThreadScreen smsThreadScreen = new SmsThreadScreen();
        smsThreadScreen.setRemoteParty(remoteNumber);
        // Kept in the arguments too, so a screen that the system recreates has its number.
        Bundle args = new Bundle();
        args.putString("remoteParty", remoteNumber);
        smsThreadScreen.setArguments(args);
        return smsThreadScreen;
    }

    private void setRemoteParty(String remoteParty) {
        this.sRemoteParty = remoteParty;
    }

    private String getRemoteParty() {
        return this.sRemoteParty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.screen_chat, container, false);
        // The argument overrides the field and must be in place before setContactData reads it.
        setRemoteParty(getArguments().getString("remoteParty"));

        setContactData();

        customTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Geogtq-Md.otf");

        title = (TextView) v.findViewById(R.id.screen_chat_title);
        title.setText(sRemotePartyName + " (" + charNum + "/" + smsNum + ")");

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mEtCompose = (EditText) v.findViewById(R.id.screen_chat_editText_compose);
        mEtCompose.setHint(getString(R.string.hint));
        mEtCompose.setTypeface(customTypeface);
        mBtSend = (Button) v.findViewById(R.id.screen_chat_button_send);
        mBtSend.setTypeface(customTypeface);
        mBtSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends only while registered and with non-empty text; the keyboard is hidden
                // either way.
                if (mSipService.isRegistered()
                        && !NgnStringUtils.isNullOrEmpty(mEtCompose.getText()
                                .toString())) {
                    sendMessage(sRemoteParty, mEtCompose.getText().toString());
                }
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(
                            mEtCompose.getWindowToken(), 0);
                }
            }
        });
        mEtCompose.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The send button is enabled only while the field holds text.
                mBtSend.setEnabled(!NgnStringUtils.isNullOrEmpty(mEtCompose
                        .getText().toString()));
                // calculateLength returns {parts, units used, units remaining, unit size}, and
                // indexes 2 and 0 go to the title. For example, "Hi" in 7-bit encoding gives one
                // part with 158 left, shown as (158/1).
                int[] valueArray = SmsMessage.calculateLength(s.toString(), false);
                charNum = valueArray[2];
                smsNum = valueArray[0];
                title.setText(sRemotePartyName + " (" + charNum + "/" + smsNum
                        + ")");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        		mEtCompose.setOnTouchListener(new View.OnTouchListener() {
        
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				// Focus is requested on both press and release. Returning false lets the
        				// EditText still handle the touch itself, placing the cursor and showing
        				// the keyboard.
        				switch (event.getAction()) {
        				case MotionEvent.ACTION_UP:
        					if (!v.hasFocus()) {
        						v.requestFocus();
        					}
        					break;
        				case MotionEvent.ACTION_DOWN:
        					if (!v.hasFocus()) {
        						v.requestFocus();
        					}
        					break;
        				default:
        					break;
        				}
        				return false;
        			}
        		});

        mSmsReceiver = new BroadcastReceiver() {

            // Any CUSTOM_INTENT broadcast is taken as confirmation for lastContent. That text is
            // saved as an outgoing "sms" entry under the normalized number, so a sent message only
            // enters the list at this point.
            @Override
            public void onReceive(Context context, Intent intent) {

                // Add message to db and refresh
                dbAdapter
                        .createEntry(
                                PhoneNumbersUtils
                                        .getValidPhoneNumber(sRemoteParty),
                                sRemotePartyName, "sms", "outgoing",
                                lastContent);

                // A new instance replaces this one instead of calling fillData, rebuilding view,
                // list and receiver from scratch. Because no back stack entry is added, this
                // instance is destroyed and its onDestroy unregisters the old receiver.
                SmsThreadScreen smsThreadScreen = SmsThreadScreen
                        .newInstance(sRemoteParty);
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();

                ft.replace(R.id.fragment_container, smsThreadScreen,
                        "sms_thread_screen");
                ft.commit();
                Toast.makeText(getActivity(), getString(R.string.messagesent),
                        Toast.LENGTH_LONG).show();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NativeService.CUSTOM_INTENT);
        getActivity().registerReceiver(mSmsReceiver, intentFilter);

        // The base implementation's view is discarded; the inflated chat layout is what is
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The database opens here, after onCreateView, and is shared by fillData, the receiver and
        // the delete handler.
        dbAdapter = new DbAdapter(getActivity());
        dbAdapter.open();

        fillData();

        registerForContextMenu(getListView());

        // Runs after fillData every time this screen is created, passing the current number to
        // updateSmsEntries.
        refreshReadState();

    }

    /* Fill list from database */
    private void fillData() {
        // The previous cursor is closed before its adapter is replaced; there is none on the first
        // call.
        if (getListAdapter() != null) {
            ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        }
        Cursor cursor = dbAdapter.fetchSmsEntries(sRemoteParty);

        // com_result comes first, so its hidden view is bound before the bubble and date of the
        // same row; the binder depends on that order.
        String[] from = new String[] {
                "com_result",
                "content",
                "created_date" };

        int[] to = new int[] { R.id.screen_chat_item_balast, R.id.chat_bubble,
                R.id.screen_chat_item_textView_date };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.screen_chat_item, cursor, from, to);
        adapter.setViewBinder(new SmsThreadViewBinder());

        setListAdapter(adapter);
        // The selection is requested at the row count, one past the last index (position 3 for 3
        // rows), toward the end of the thread.
        setSelection(cursor.getCount());
    }

    private void refreshReadState() {
        dbAdapter.updateSmsEntries(sRemoteParty);
    }

    // Custom view binder for list load from database
    private class SmsThreadViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Result of the row being bound, carried from the balast view to the bubble and date bound
         * after it. It starts empty, so a view bound before any balast view gets no prefix or
         * colour change.
         */
        String comResult = "";

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            int viewId = view.getId();

            if (viewId == R.id.screen_chat_item_textView_date) {
                TextView dateView = (TextView) view;

                String date = cursor.getString(columnIndex);

                // Only incoming and outgoing results get a "received" or "sent" prefix; any other
                // value leaves the date text as it was.
                if (comResult.equals("incoming")
                        || comResult.equals("incoming-fresh")) {
                    dateView.setText(getString(R.string.received) + " "
                            + TimeAndDateUtils.formatDateForDisplay(date,
                                    getString(R.string.today),
                                    getString(R.string.yesterday)));
                }

                if (comResult.equals("outgoing")) {
                    dateView.setText(getString(R.string.sent) + " "
                            + TimeAndDateUtils.formatDateForDisplay(date,
                                    getString(R.string.today),
                                    getString(R.string.yesterday)));
                }
            }

            if (viewId == R.id.chat_bubble) {
                TextView chatView = (TextView) view;
                String chat = cursor.getString(columnIndex);
                chatView.setText(chat);

                if (comResult.equals("incoming")
                        || comResult.equals("incoming-fresh")) {
                    chatView.setBackgroundResource(R.drawable.bubble_yellow);
                }

                // Every bubble first gets fresh params on the left, and outgoing ones then get new
                // params on the right, so a recycled view never keeps the other side's alignment
                // rule.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 5, 10, 5);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                chatView.setLayoutParams(params);

                if (comResult.equals("outgoing")) {
                    chatView.setBackgroundResource(R.drawable.bubble_green);
                    RelativeLayout.LayoutParams outgoingParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    outgoingParams.setMargins(10, 5, 10, 5);
                    outgoingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    chatView.setLayoutParams(outgoingParams);
                }
            }

            if (viewId == R.id.screen_chat_item_balast) {
                comResult = cursor.getString(columnIndex);
            }

            // Returning true also stops the adapter from writing com_result into the balast view.
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the cursor and database are closed.
        getActivity().unregisterReceiver(mSmsReceiver);
        ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        dbAdapter.close();
    }

    /* Send message */
    boolean sendMessage(String phoneNumber, String message) {
        boolean result = false;
        // Without network nothing is sent and false is returned.
        if (!mNetworkService.acquire()) {
            Toast.makeText(getActivity(), getString(R.string.nonetwork),
                    Toast.LENGTH_SHORT).show();

        } else {
            // The normalized number is put into a SIP URI with a fixed host; if makeValidSipUri
            // rejects it, false is returned and no session is created.
            String to = NgnUriUtils
                    .makeValidSipUri(String.format("sip:%s@%s", PhoneNumbersUtils.getValidPhoneNumber(phoneNumber),
                            "sip.provider.example"));
            if (to != null) {
                NgnMessagingSession session = NgnMessagingSession
                        .createOutgoingSession(mSipService.getSipStack(), to);
                // On success the text is kept for the receiver, the field is cleared and the
                // counters go back to their empty-text values.
                if (session.sendTextMessage(message)) {

                    lastContent = mEtCompose.getText().toString();

                    mEtCompose.setText("");

                    charNum = 160;
                    smsNum = 1;
                    title.setText(sRemotePartyName + " (" + charNum + "/" + smsNum
                            + ")");

                    result = true;
                }
                // The session is released after every attempt, whether or not the text was sent.
                NgnMessagingSession.releaseSession(session);
            }

        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.deletemsgopttitle));
        menu.add(0, DELETE_ID, 0, R.string.deletemsgopt);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

        case DELETE_ID:
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // Only the long-pressed row is deleted, by its _id, and the list is then reloaded.
            dbAdapter.deleteEntry(info.id);
            fillData();
            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /* Initializing display name from phonebook ( if exists) */
    private void setContactData() {
        // A null or empty number shows as "Unknown"; otherwise the contact name is used, or the
        // number itself when no contact matches.
        if (NgnStringUtils.isNullOrEmpty(sRemoteParty))
            sRemotePartyName = "Unknown";
        else {
            String remotePartyDisplay = getContactDisplayName();
            if (remotePartyDisplay != null) {
                sRemotePartyName = remotePartyDisplay;
            } else {
                sRemotePartyName = sRemoteParty;
            }
        }
    }

    /* Retrieving display name of the contact */
    private String getContactDisplayName() {

        String remotePartyNumber = sRemoteParty;
        String remotePartyName = null;
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(remotePartyNumber));
        // All columns are requested, but only DISPLAY_NAME of the first match is read.
        Cursor cur = cr.query(uri, null, null, null, null);

        if (cur.getCount() > 0) {
            if (cur.moveToNext()) {

                remotePartyName = cur
                        .getString(cur
                                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

            }
            cur.close();
        } else {
            cur.close();
        }

        // Null when no contact matches, which setContactData replaces with the number.
        return remotePartyName;
    }

}
