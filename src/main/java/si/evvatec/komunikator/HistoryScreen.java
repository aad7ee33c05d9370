/*
 * Lists call-history rows from DbAdapter in a ListFragment, each showing the contact name, a
 * direction icon, a formatted date and a marker on the first row. The database opens in
 * onActivityCreated, and fillData requeries it on every onResume and after each delete. onDestroy
 * closes the list cursor and the database. Tapping a row reads its contact_num and opens
 * HistoryDialog, and a long press offers deleting that entry. The options menu provides search,
 * which filters the adapter through a FilterQueryProvider, plus sign in or out, clear history and
 * exit.
 */
package si.evvatec.komunikator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;

import si.evvatec.komunikator.db.DbAdapter;
import si.evvatec.komunikator.util.TimeAndDateUtils;

public class HistoryScreen extends ListFragment {
	
	/**
	 * Used only to dismiss an activity-managed dialog in onResume. DELETE_ID has the same value
	 * but belongs to the context menu, so the two do not meet.
	 */
	public static final int DIALOG_SELECTION_ID = 1;
	private static final int DELETE_ID = 1;
	SimpleCursorAdapter adapter;
	private String mSelectedNumber;
	private boolean isRegistered;
	private boolean isFix;
	private boolean isTablet;
	private Vibrator vibrator;
	private String domain = "";
	
	private final Engine mEngine;
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;
	
	/**
	 * Like HistoryDialog, it needs the Engine singleton to exist whenever the fragment is built.
	 */
	public HistoryScreen(){
		mEngine = (Engine) Engine.getInstance();
		mSipService = mEngine.getSipService();
		mNetworkService = mEngine.getNetworkService();
	}
	
	
	/**
	 * dbAdapter is opened in onActivityCreated and closed in onDestroy. fillData, the click
	 * handlers and the menus all assume it is open.
	 */
	private DbAdapter dbAdapter;
	private Cursor cursor;
	private SearchView searchView;
	
	
	public static HistoryScreen newInstance(){
		final HistoryScreen historyScreen = new HistoryScreen();
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		historyScreen.setHasOptionsMenu(true);
		return historyScreen;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflater.inflate(R.layout.screen_tab_history, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		dbAdapter = new DbAdapter(getActivity());
		// It must be opened here, before onResume's fillData queries it.
		dbAdapter.open();
		this.vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Preferences are read only here, so the sign-in label reflects the state when the
		// fragment's activity was created.
		loadPreferences();
	}
		
	
	private void fillData(){
		// The list's previous cursor (the first query's or a search's) is closed before the new one.
		if (adapter != null) {
			// After a search, getCursor() returns the filtered cursor, so whichever cursor the
			// list currently shows is the one closed.
			adapter.getCursor().close();
		}
		// This is the unfiltered query. Search results replace the adapter's cursor but not this
		// field.
		this.cursor = dbAdapter.fetchCallEntries();
		// contact_name is bound twice. The second binding only drives visibility of the start
		// marker in HistoryViewBinder.
		String[] from = new String[] {
				"contact_name",
				"com_result",
				"created_date",
				"contact_name"};
		int[] to = new int[] {
				R.id.screen_tab_history_item_av_textView_remote,
				R.id.screen_tab_history_item_av_imageView_type,
				R.id.screen_tab_history_item_av_textView_date,
				R.id.screen_tab_historyitem_textView_start};
		
		//fill the adapter properties
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.screen_tab_history_item_av, cursor, from, to);
		// The binder returns true for every view, so SimpleCursorAdapter's default text binding
		// never runs for these rows.
		adapter.setViewBinder(new HistoryViewBinder());
		setListAdapter(adapter);
		
		//register for context menu
	    registerForContextMenu(getListView());
	    
	    // Each filter call runs this query and the adapter swaps in the returned cursor. An empty
	    // constraint is passed as "" to fetchCallEntries.
	    adapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor = dbAdapter.fetchCallEntries(constraint.toString());
				return cursor;
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		fillData();
		mEngine.cancelMCNotif();
		try{
			// dismissDialog throws when no dialog with that id was shown, and that exception is
			// ignored here.
			getActivity().dismissDialog(DIALOG_SELECTION_ID);
		}catch (Exception e) {
			
		}
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The list cursor is closed before the database it came from.
        if (adapter != null) {
            adapter.getCursor().close();
        }
        dbAdapter.close();
    }
	
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id){
		super.onListItemClick(l, v, position, id);
		// id is the row's _id from the list cursor. The one-row cursor is closed as soon as the
		// number is read.
		final Cursor cursor = dbAdapter.fetchEntry(id);
		mSelectedNumber = cursor.getString(cursor.getColumnIndexOrThrow("contact_num"));
		cursor.close();
	
		final HistoryDialog hd = HistoryDialog.newInstance(mSelectedNumber);
		final FragmentTransaction ft = getFragmentManager().beginTransaction();      
		// show() commits the transaction itself.
		hd.show(ft, "HistoryDialog");
		
	}
	
	private void loadPreferences() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("KomunikatorPreferences", Context.MODE_PRIVATE);
		
		isRegistered = sharedPreferences.getBoolean("registered", false);
		isFix = sharedPreferences.getBoolean("isFix", false);
		if(isFix){
			domain = getString(R.string.fixdomain);
		} else {
			domain = getString(R.string.komunikatordomain);
		}
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.historyentryopt));
		menu.add(0, DELETE_ID, 0, getString(R.string.deletehistoryentry));
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item){
		boolean returnValue;
		switch (item.getItemId()) {
		case DELETE_ID:
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.id is the long-pressed row's _id. fillData then builds a new adapter from the
            // unfiltered query, so any search results are replaced.
            dbAdapter.deleteEntry(info.id);
            fillData();
            returnValue = true;
            break;
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu){
		// The menu is cleared and inflated again each time. Item index 2 of menu_historyscreen is
		// relabelled from isRegistered.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_historyscreen, menu);
		
		if (isRegistered) {
			menu.getItem(2).setTitle(getString(R.string.signoutopt));
		} else {
			menu.getItem(2).setTitle(getString(R.string.signinopt));
		}
		searchView = (SearchView) menu.findItem(R.id.searchhistory).getActionView();
		// A new listener is attached on each prepare. Both callbacks filter the adapter on every
		// keystroke and on submit.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.getFilter().filter(query);
				searchView.clearFocus();
				// Returning true marks submit as handled. On change, returning false leaves the
				// SearchView's default behaviour in place.
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				return false;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean returnValue = true;
		
		
		switch (item.getItemId()) {

		case R.id.exit:
			try {
				// If the engine is not started, nothing happens and the activity stays open. Only
				// a thrown exception finishes it unconditionally.
				if (mEngine.isStarted()) {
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
			// Both branches open PreferencesScreen with isAutoCall false. The only difference is
			// that a registered user is unregistered first. The result is delivered to the
			// activity, not to this fragment.
			if (mSipService.isRegistered()) {
				sendUnRegister();
				Intent i = new Intent(getActivity(),
						PreferencesScreen.class);
				i.putExtra("isAutoCall", false);
				getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
			} else {
				Intent i = new Intent(getActivity(), PreferencesScreen.class);
				i.putExtra("isAutoCall", false);
				getActivity().startActivityForResult(i, MainActivity.PICK_CREDENTIALS_REQUEST);
			}
			break;
		case R.id.delete_history:
			// The list is then rebuilt from the now-empty table.
			dbAdapter.deleteAllCallEntries();
            fillData();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}
	
    boolean sendUnRegister() {
        // Short-circuiting calls unRegister only when the engine is started and registered.
        // Otherwise it returns false.
        return mEngine.isStarted() &&  mSipService.isRegistered() && mSipService.unRegister();
    }

    // custom binder
	private class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {

			final int viewId = view.getId();

			if (viewId == R.id.screen_tab_history_item_av_imageView_type) {
				ImageView icon = (ImageView) view;
				final String comResult = cursor.getString(columnIndex);
				// com_result must be exactly "missed", "incoming" or "outgoing" to get an icon.
				// Other values set no image.
				if (comResult.equals("missed")) {
					icon.setImageResource(R.drawable.sym_call_missed);
				}
				if (comResult.equals("incoming")) {
					icon.setImageResource(R.drawable.sym_call_incoming);
				}
				if (comResult.equals("outgoing")) {
					icon.setImageResource(R.drawable.sym_call_outgoing);
				}
			}

			if (viewId == R.id.screen_tab_history_item_av_textView_remote) {
				TextView contact = (TextView) view;
				final String contactNum = cursor.getString(columnIndex);
				contact.setText(contactNum);
			}
			
			if (viewId == R.id.screen_tab_history_item_av_textView_date) {
				TextView date = (TextView) view;
				final String createdDate = cursor.getString(columnIndex);
				// TimeAndDateUtils gets the localised "today" and "yesterday" words to use for
				// those dates.
				date.setText(TimeAndDateUtils.formatDateForDisplay(createdDate, getString(R.string.today), getString(R.string.yesterday)));
			}
			
			if (viewId == R.id.screen_tab_historyitem_textView_start) {
				TextView start = (TextView) view;
				start.setVisibility(View.GONE);
				// The start marker is hidden on every row except the cursor's first, so a recycled
				// view never keeps it shown.
				if(cursor.isFirst()){
					start.setVisibility(View.VISIBLE);
				}
			}
			
			return true;
		}
	}
}
