/*
 * Shows the entries returned by DbAdapter.fetchLastSmsEntries as a list, one row each, and opens
 * the message thread for a row's number when it is tapped. fillData builds a SimpleCursorAdapter
 * over that cursor, and SmsHistoryViewBinder formats every row, including a contact photo looked
 * up by number. The DbAdapter opened in onActivityCreated is shared by the click, delete and menu
 * handlers. onDestroy closes it together with the adapter's cursor. Registration flags read from
 * shared preferences decide the sign-in menu title and whether a new message may be started.
 */
package si.evvatec.komunikator;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.doubango.ngn.services.INgnSipService;

import si.evvatec.komunikator.customviews.RoundedImageView;
import si.evvatec.komunikator.db.DbAdapter;
import si.evvatec.komunikator.util.TimeAndDateUtils;

/*History of instant messaging screen*/
public class SmsHistoryScreen extends ListFragment {

	private static String TAG = SmsHistoryScreen.class.getCanonicalName();

	/**
	 * Id of the only item in the row context menu; onContextItemSelected matches on it.
	 */
	private static final int DELETE_ID = Menu.FIRST;

	/**
	 * Engine singleton and its SIP service are fetched when the fragment is constructed, so they
	 * exist before any view is created.
	 */
	private final Engine mEngine = (Engine) Engine.getInstance();
	private final INgnSipService mSipService = mEngine.getSipService();
	private DbAdapter dbAdapter;
	/**
	 * Number of the row last clicked or deleted; each handler overwrites it before using it.
	 */
	private String mSelectedNumber;
	/**
	 * Copies of the "registered" and "isFix" preferences, refreshed by loadPreferences in
	 * onCreateView and again before a new message is started.
	 */
	private boolean isRegistered;
	private boolean isFix;
	private Vibrator vibrator;

	public static SmsHistoryScreen newInstance() {
		SmsHistoryScreen smsHistoryScreen = new SmsHistoryScreen();
		// Enabling the options menu here is what makes onPrepareOptionsMenu and
		// onOptionsItemSelected get called for this fragment.
		smsHistoryScreen.setHasOptionsMenu(true);
		return smsHistoryScreen;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Preferences are read before the view exists, so the menu title chosen in
		// onPrepareOptionsMenu reflects the stored registration state.
		loadPreferences();

		View v = inflater.inflate(R.layout.screen_tab_messages, container,
				false);
		
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		// Pops the top entry of the fragment back stack every time this view is created.
		getFragmentManager().popBackStack();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The database is opened here rather than in onCreateView; fillData needs it and only runs
		// after this point.
		dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();

		getListView().setDividerHeight(2);

		fillData();
		// Long-pressing a row then raises onCreateContextMenu below.
		registerForContextMenu(getListView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		// The list cursor is closed before the database it came from.
		dbAdapter.close();
	}

	/* Fill list from database */
	private void fillData() {
		// The previous cursor is closed before a new adapter replaces it, so refills after deletes
		// do not leave cursors open; on the first call there is no adapter yet.
		if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
		Cursor cursor = dbAdapter.fetchLastSmsEntries();

		// The content view appears twice in the to array, bound once from "content" and once from
		// "com_result", and the binder tells the two calls apart by column index; contact_num
		// feeds the avatar, not a text view.
		String[] from = new String[] { "contact_name",
				"content",
				"created_date",
				"com_result",
				"contact_num" };

		int[] to = new int[] {
				R.id.screen_tab_messages_item_textView_remote,
				R.id.screen_tab_messages_item_textView_content,
				R.id.screen_tab_messages_item_textView_date,
				R.id.screen_tab_messages_item_textView_content,
				R.id.screen_tab_messages_item_imageView_avatar };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.screen_tab_messages_item, cursor, from, to);

		// The binder returns true for every view, so SimpleCursorAdapter never applies its own
		// text or image binding.
		adapter.setViewBinder(new SmsHistoryViewBinder());

		setListAdapter(adapter);
	}

	/*Bind data from database with custom view*/
	private class SmsHistoryViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			int viewId = view.getId();

			if (viewId == R.id.screen_tab_messages_item_textView_remote) {

				TextView contact = (TextView) view;

				String contactNum = cursor.getString(columnIndex);

				contact.setText(contactNum);
			}

			if (viewId == R.id.screen_tab_messages_item_textView_date) {

				Log.i(TAG, Integer.toString(columnIndex));

				TextView date = (TextView) view;

				String messageDate = cursor.getString(columnIndex);

				// The stored date string is passed as is, together with the localized words for
				// today and yesterday.
				date.setText(TimeAndDateUtils.formatDateForDisplay(messageDate,
						getString(R.string.today), getString(R.string.yesterday)));
			}

			if (viewId == R.id.screen_tab_messages_item_textView_content) {

				TextView content = (TextView) view;

				String value = cursor.getString(columnIndex);

				// Index 5 is the call that writes the message text and resets the style to normal
				// grey. Index 4 is the com_result call, which leaves the text alone and only sets
				// bold for "incoming-fresh" rows. Because the text call comes earlier in the to
				// order, the reset runs first and the bold survives on recycled views.
				if (columnIndex == 5) {

					content.setText(value);
					content.setTypeface(null, Typeface.NORMAL);
					content.setTextColor(getResources().getColor(
							R.color.grey_font));
				}

				if (columnIndex == 4 && value.equals("incoming-fresh")) {

					content.setTypeface(null, Typeface.BOLD);
				}
			}

			// Only the first row of the cursor shows this view; every other row hides it, which
			// also resets recycled views.
			if (viewId == R.id.screen_tab_messagesitem_textView_start) {

				TextView start = (TextView) view;

				start.setVisibility(View.GONE);

				if (cursor.isFirst()) {
					start.setVisibility(View.VISIBLE);
				}
			}

			if (viewId == R.id.screen_tab_messages_item_imageView_avatar) {

				RoundedImageView avatar = (RoundedImageView) view;

				String contactNum = cursor.getString(columnIndex);

				// A contacts query runs for every row that is bound.
				avatar.setImageBitmap(getContactPhoto(contactNum));

			}

			return true;
		}
	}

	/* Load preferences */
	private void loadPreferences() {
		// Both keys default to false, so a missing preference counts as not registered and not
		// fixed.
		SharedPreferences settings = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
		isRegistered = settings.getBoolean("registered", false);
		isFix = settings.getBoolean("isFix", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Showing the history clears any pending message notification held by the engine.
		mEngine.cancelSMSNotif();
	}
	
	/* Selected list item click event */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// id is the _id of the clicked row. The lookup only serves to get its contact_num, and the
		// cursor is read without being moved, so it is expected to come back positioned on that
		// row.
		Cursor cursor = dbAdapter.fetchLastSmsEntry(id);
		mSelectedNumber = cursor.getString(cursor
				.getColumnIndexOrThrow("contact_num"));
		cursor.close();

		// The thread screen replaces this one in the same container, with no back stack entry
		// added.
		SmsThreadScreen smsThreadScreen = SmsThreadScreen
				.newInstance(mSelectedNumber);

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.replace(R.id.fragment_container, smsThreadScreen,
				"sms_thread_screen");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

	}

	/* Context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.historymsgentryopt));
		menu.add(0, DELETE_ID, 0, getString(R.string.deletemsghistoryentry));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case DELETE_ID:

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// info.id is the long-pressed row's _id, mapped to its number the same way as in
			// onListItemClick.
			Cursor cursor = dbAdapter.fetchLastSmsEntry(info.id);
			mSelectedNumber = cursor
					.getString(cursor
							.getColumnIndexOrThrow("contact_num"));
			cursor.close();

			// Every entry for that number is deleted, not just the shown row, and the list is then
			// rebuilt from a fresh cursor.
			dbAdapter.deleteSmsEntries(mSelectedNumber);
			fillData();
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	
	/* Options menu */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on every prepare, so titles set below never pile up
		// from earlier calls.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_messagesscreen, menu);
		
		// Switch menu titles depending on registration state
		if (isRegistered) {
			// Position 3 of menu_messagesscreen is the sign-in/out item; reordering that menu
			// would retitle a different item.
			menu.getItem(3).setTitle(getString(R.string.signoutopt));

		} else {
			menu.getItem(3).setTitle(getString(R.string.signinopt));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		if (item.getItemId() == R.id.exit) {
			try {
				// Engine and NativeService are stopped and the activity finished only when the
				// engine is started; otherwise nothing happens. Any exception still finishes the
				// activity.
				if (mEngine.isStarted()) {

					mEngine.stop();

					Intent i = new Intent(getActivity(), NativeService.class);
					getActivity().stopService(i);
					
					getActivity().finish();
				}
			} catch (Exception e) {
				getActivity().finish();
			}

		} else if (item.getItemId() == R.id.register) {
			// Both branches open PreferencesScreen for PICK_CREDENTIALS_REQUEST with isAutoCall
			// false; when already registered, the SIP unregister is sent first.
			if (!mSipService.isRegistered()) {
				Intent intent = new Intent(getActivity(),
						PreferencesScreen.class);
				intent.putExtra("isAutoCall", false);
				getActivity().startActivityForResult(intent, MainActivity.PICK_CREDENTIALS_REQUEST);
			} else {
				sendUnRegister();
				Intent intent = new Intent(getActivity(),
						PreferencesScreen.class);
				intent.putExtra("isAutoCall", false);
				getActivity().startActivityForResult(intent, MainActivity.PICK_CREDENTIALS_REQUEST);
			}
		} else if (item.getItemId() == R.id.new_message) {
			// Preferences are reloaded so that a change made since this view was created is taken
			// into account.
			loadPreferences();				
			vibrator.vibrate(30);
			
			// isFix is checked before registration, so a fixed account is refused even when
			// registered.
			if (isFix) {
				Toast.makeText(getActivity(), getString(R.string.nomessagesforfix), Toast.LENGTH_LONG).show();				
			} else if (isRegistered) {	
				ContactsScreen sms = ContactsScreen.newInstance(true);

				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container, sms)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.commit();
				
				Toast.makeText(getActivity(), getString(R.string.selectcontact), Toast.LENGTH_SHORT).show();	
			} else {
				Toast.makeText(getActivity(), getString(R.string.notregistered),
						Toast.LENGTH_SHORT).show();
			}

		} else if (item.getItemId() == R.id.delete_messages_history) {

			// Wipes every message entry, and the refill also closes the old cursor.
			dbAdapter.deleteAllSmsEntries();
			fillData();

		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/* Sip unregister */
	boolean sendUnRegister() {
		// Returns false without doing anything when the engine is stopped or not registered;
		// otherwise it returns unRegister's own result.
		if (mEngine.isStarted() && mSipService.isRegistered()) {
			return mSipService.unRegister();
		}

		return false;
	}

	/* Load the contact photo for the given number, or the default avatar */
	public Bitmap getContactPhoto(String phoneNumber) {
		Bitmap photo;

		try {
			// The number is URI-encoded so characters such as '+' stay inside the path segment.
			Uri phoneUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			ContentResolver cr = getActivity().getContentResolver();
			Cursor contact = cr.query(phoneUri, new String[] { ContactsContract.Contacts._ID },
					null, null, null);
			// Only the first matching contact is used.
			if (contact.moveToFirst()) {
				long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
				Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
				if (photoUri != null) {
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(cr, photoUri);
					if (input != null) {
						// decodeStream returns null for data it cannot decode, and that null is
						// returned as is.
						photo = BitmapFactory.decodeStream(input);
						input.close();
					} else {
						photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_48);
					}
				} else {
					photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_48);
				}
			} else {
				photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_48);
			}
			contact.close();
		} catch (Exception e) {
			// Any failure, such as a null cursor or a denied contacts permission, falls back to
			// the bundled avatar.
			photo = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_48);
		}
		return photo;
	}

}
