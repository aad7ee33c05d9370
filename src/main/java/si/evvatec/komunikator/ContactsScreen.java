/*
 * Lists the device contacts that have a phone number, sorted by name with a letter header wherever
 * the first letter changes, and lets the user search them and act on a tapped contact. A tap
 * gathers that contact's numbers into mNumbers, normalised by PhoneNumbersUtils. It then either
 * opens an SMS thread with one number, when the screen was created for composing SMS, or shows a
 * ContactsDialog with all the numbers. The options menu filters the list through the adapter's
 * FilterQueryProvider, signs in or out through the SIP service, and exits through the shared
 * Engine. Preferences read in onCreateView set isRegistered and the SIP domain that makeVoiceCall
 * puts into its call URI.
 */
package si.evvatec.komunikator;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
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

public class ContactsScreen extends ListFragment {
    /**
     * Maps each normalised number of the last tapped contact to its ContactsContract phone type. A
     * number that fails to normalise is stored under the null key, and numbers that normalise to
     * the same string share one entry.
     */
    HashMap<String, Integer> mNumbers;
    private char mPrevLetter = Character.MIN_VALUE;
    private boolean isRegistered, isFix;
    private String domain = "";
    private TextView mDialogText;
    private String mSelectedContact;
    private boolean mShowing;
    private Vibrator vibrator;
    private SearchView searchView;
    private SimpleCursorAdapter adapter;
    /**
     * When true, a tap opens an SMS thread instead of the number dialog, and the search field
     * starts expanded.
     */
    boolean composeSMS = false;

    public static final int DIALOG_SELECTION_ID = 1;

    // Engine
    private final Engine mEngine;
    private final INgnNetworkService mNetworkService;
    private final INgnSipService mSipService;

    /**
     * Builds the screen for one mode. setHasOptionsMenu is needed so that onPrepareOptionsMenu and
     * onOptionsItemSelected are called for this fragment.
     */
    public static ContactsScreen newInstance(boolean composeSMS) {
        ContactsScreen contactsScreen = new ContactsScreen();
        contactsScreen.setComposeSMS(composeSMS);
        contactsScreen.setHasOptionsMenu(true);
        return contactsScreen;
    }

    /**
     * Takes the engine from the Engine singleton, so every ContactsScreen shares the same SIP and
     * network services.
     */
    public ContactsScreen() {
        mEngine = (Engine) Engine.getInstance();
        mSipService = mEngine.getSipService();
        mNetworkService = mEngine.getNetworkService();
    }

    private void setComposeSMS(boolean composeSMS) {
        this.composeSMS = composeSMS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mNumbers = new HashMap<String, Integer>();
        View v = inflater.inflate(R.layout.screen_tab_contacts, container, false);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Reads the preferences only here, so isRegistered and domain are snapshots taken when the
        // view is created.
        loadPreferences();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ContentResolver cr = getActivity().getContentResolver();
        // Sorted case-insensitively by name; the capital-letter headers in ContactsViewBinder depend on
        // this order.
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1", null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

        // The display name column is mapped twice, once to the name view and once to the capital
        // header view. The header is listed last, so when the binder moves the cursor back a row
        // for it, the name and photo of this row are already bound.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.screen_tab_contacts_contact_item, c, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME},
                new int[]{R.id.screen_tab_contacts_item_textView_displayname, R.id.screen_tab_contacts_item_imageView_avatar, R.id.screen_tab_contacts_item_textView_capital}
        );

        adapter.setViewBinder(new ContactsViewBinder());
        setListAdapter(adapter);

        // Each search text reruns the contacts query instead of filtering rows in memory. The text
        // is wrapped in % signs and passed as a selection argument, so it matches anywhere in the
        // name; an empty text becomes "%%" and matches every contact that has a phone number.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                ContentResolver cr = getActivity().getContentResolver();
                String value = "%" + constraint.toString() + "%";
                Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1 AND " +
                                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[]{value},
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
                return c;
            }
        });
    }

    /**
     * Binds the three mapped views of one row. It returns true for every column, so
     * SimpleCursorAdapter never applies its own default binding.
     */
    private class ContactsViewBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * Looks the photo up as a Data row whose id is the contact's PHOTO_ID and decodes the
         * blob. A missing row or any exception leaves the result null, and the caller then shows
         * the default avatar.
         */
        public Bitmap loadContactPhoto(long photoId) {
            Bitmap bitmap = null;
            try {
                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                ContentResolver resolver = getActivity().getContentResolver();
                Cursor cursor = resolver.query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, "photo_id!= 0", null, null);
                if (cursor != null && cursor.moveToNext()) {
                    byte[] data = cursor.getBlob(0);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();
            Bitmap photoBitmap;

            if (viewId == R.id.screen_tab_contacts_item_imageView_avatar) {
                ImageView photo = (ImageView) view.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
                long photoId = cursor.getLong(columnIndex);
                photoBitmap = loadContactPhoto(photoId);

                if (photoBitmap != null)
                    photo.setImageBitmap(photoBitmap);
                else
                    photo.setImageResource(R.drawable.avatar_48);
            }

            if (viewId == R.id.screen_tab_contacts_item_textView_displayname) {
                TextView contact = (TextView) view;
                String contactNum = cursor.getString(columnIndex);
                contact.setText(contactNum);
            }

            // Hides the header, then shows the upper-cased first letter only on the first row or
            // when the previous row starts with a different letter. For the rows Ana, anja, Bor,
            // the header shows A above Ana, stays hidden for anja because "A" equals "A", and
            // shows B above Bor.
            if (viewId == R.id.screen_tab_contacts_item_textView_capital) {
                int currentPos = cursor.getPosition();
                TextView capital = (TextView) view;
                capital.setVisibility(View.GONE);
                String firstLetter = cursor.getString(columnIndex).substring(0, 1).toUpperCase();

                if (cursor.isFirst()) {
                    capital.setVisibility(View.VISIBLE);
                    capital.setText(firstLetter);
                } else {
                    // Leaves the cursor one row back. CursorAdapter moves the cursor to the right
                    // position before it binds each row, and the capital header is the last column
                    // bound for this row.
                    cursor.moveToPosition(currentPos - 1);
                    if (!cursor.getString(columnIndex).substring(0, 1).toUpperCase().equals(firstLetter)) {
                        capital.setVisibility(View.VISIBLE);
                        capital.setText(firstLetter);
                    }
                }
            }

            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped name is read back from the row's view, and the list id is the contact _ID,
        // because the adapter's cursor comes from the Contacts table.
        mSelectedContact = ((TextView) v.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText().toString();
        // numbers of the selected contact only
        mNumbers = new HashMap<String, Integer>();
        // Queries only the phone rows whose CONTACT_ID equals the tapped id, and asks for
        // super-primary numbers first.
        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
        try {
            while (phones.moveToNext()) {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // When two raw numbers normalise to the same string, the later row's type replaces
                // the earlier one.
                mNumbers.put(PhoneNumbersUtils.getValidPhoneNumber(number), type);
            }
            phones.close();
        } catch (Exception e) {
        }

        // Goes on only if at least one number normalised. A map that is empty, or that holds just
        // the null key, falls through to the "no phone number" toast.
        if (mNumbers.size() != 0 && !(mNumbers.containsKey(null) && mNumbers.size() == 1)) {
            if (composeSMS) {
                // retrieve mobile phone number; a number that does not normalise cannot be messaged
                mNumbers.remove(null);
                String number = "";
                Iterator<String> it = mNumbers.keySet().iterator();
                while (it.hasNext()) {
                    number = it.next();
                    // If no number is mobile, the loop leaves the last key in HashMap order, and
                    // that order is not fixed.
                    if (mNumbers.get(number) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        break;
                    }
                }
                // open sms thread
                SmsThreadScreen smsThreadScreen = SmsThreadScreen.newInstance(number);
                // Replaces the current screen in fragment_container with the SMS thread for the
                // chosen number.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, smsThreadScreen, "sms_thread_screen");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            } else {
                // Hands the whole number map to the dialog, null key included, so the user can
                // pick a number there.
                ContactsDialog contactsDialog = ContactsDialog.newInstance(mSelectedContact, mNumbers);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                contactsDialog.show(ft, "ContactsDialog");
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the domain for SIP URIs from the isFix flag: the fix domain when it is true, the
     * Komunikator domain otherwise. Both flags default to false when they are absent.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
        isRegistered = prefs.getBoolean("registered", false);
        isFix = prefs.getBoolean("isFix", false);

        if (isFix)
            domain = getString(R.string.fixdomain);
        else
            domain = getString(R.string.komunikatordomain);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears and re-inflates the menu every time it is prepared, so the title and listeners
        // below are set again on fresh items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_mainscreen, menu);

        // Relies on the item at index 1 of menu_mainscreen being the sign-in/sign-out entry. Its
        // title follows the registered flag from preferences, not the live SIP state.
        if (isRegistered)
            menu.getItem(1).setTitle(getString(R.string.signoutopt));
        else
            menu.getItem(1).setTitle(getString(R.string.signinopt));

        // In SMS mode the search field opens at once, so the user can type a name or a number
        // straight away.
        if (composeSMS)
            menu.findItem(R.id.searchcontacts).expandActionView();

        MenuItem mi = menu.findItem(R.id.searchcontacts);
        mi.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // In SMS mode, closing the search field leaves this screen and shows the SMS
                // history.
                if (composeSMS) {
                    SmsHistoryScreen smsHistoryScreen = SmsHistoryScreen.newInstance();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, smsHistoryScreen).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
                return true;
            }
        });

        searchView = (SearchView) menu.findItem(R.id.searchcontacts).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filter.filter runs asynchronously, so the isEmpty check below sees the rows from
                // the filtering that onQueryTextChange already ran for the same text. If no
                // contact matches and the text normalises to a phone number, an SMS thread is
                // opened with that number; otherwise a validation toast is shown.
                adapter.getFilter().filter(query);
                searchView.clearFocus();

                if (composeSMS) {
                    if (adapter.isEmpty()) { //no match
                        if (PhoneNumbersUtils.getValidPhoneNumber(query) != null) {
                            SmsThreadScreen smsThreadScreen = SmsThreadScreen.newInstance(PhoneNumbersUtils.getValidPhoneNumber(query));
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_container, smsThreadScreen);
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.numbervalidation), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            }
        });
    }

    // Handle menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            // Stops the engine and the NativeService and then closes the activity, but only when
            // the engine is running. If any step throws, the activity is still finished.
            case R.id.exit:
                try {
                    // stop engine
                    if (mEngine.isStarted()) {
                        mEngine.stop();

                        // stop service
                        Intent i = new Intent(getActivity(), NativeService.class);
                        getActivity().stopService(i);

                        // close activity
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    getActivity().finish();
                }
                break;

            // Both branches open PreferencesScreen for a result under PICK_CREDENTIALS_REQUEST.
            // When already registered, the SIP unregister is sent first.
            case R.id.register: {
                if (!mSipService.isRegistered()) {
                    Intent i = new Intent(getActivity(), PreferencesScreen.class);
                    i.putExtra("isAutoCall", false);
                    getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
                } else {
                    sendUnRegister();

                    Intent i = new Intent(getActivity(), PreferencesScreen.class);
                    i.putExtra("isAutoCall", false);
                    getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
                }
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Returns false without sending anything when the engine is stopped or not registered;
     * otherwise it returns the result of unRegister.
     */
    boolean sendUnRegister() {
        return mEngine.isStarted() && mSipService.isRegistered() ? mSipService.unRegister() : false;
    }

    /**
     * Returns true only when the call was handed to the dialer or makeCall succeeded. Every
     * refusal returns false.
     */
    boolean makeVoiceCall(String phoneNumber) {
        boolean ret = false;

        // These two numbers go to the system dialer through ACTION_CALL, with no registration
        // check and no SIP. If no activity can handle the intent, the method returns false.
        if (phoneNumber.equals("112") || phoneNumber.equals("113")) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
                ret = true;
            } catch (ActivityNotFoundException activityException) {
            }
        } else {
            // Uses the registered flag read from preferences, not the SIP service state.
            if (!isRegistered) {
                Toast.makeText(getActivity(), getString(R.string.notregistered), Toast.LENGTH_SHORT).show();
            } else {
                // Builds sip:<normalised number>@<domain>, with the domain chosen in
                // loadPreferences. If makeValidSipUri returns null, no call is made.
                String validUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", PhoneNumbersUtils.getValidPhoneNumber(phoneNumber), domain));

                if (validUri != null) {
                    // check if there is an active audio/video call
                    final NgnAVSession avSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                        @Override
                        public boolean apply(NgnAVSession session) {
                            return session != null && session.isActive() && !session.isLocalHeld() && !session.isRemoteHeld();
                        }
                    });

                    // Refuses only when an active session is neither locally nor remotely held, so
                    // a held call does not block a new one.
                    if (avSession != null)
                        Toast.makeText(getActivity(), "Already in a call", Toast.LENGTH_SHORT).show();
                    else {
                        final NgnAVSession newAvSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.Audio);

                        // initiate and open CallScreen
                        Intent i = new Intent();
                        // The call screen is started with the new session's id before makeCall, so
                        // it can look the session up by that id.
                        i.setClass(getActivity(), CallScreenActivity.class);
                        i.putExtra("SipSession", newAvSession.getId());
                        startActivity(i);
                        ret = newAvSession.makeCall(validUri);
                    }
                }
            }
        }

        return ret;
    }
}
