/*
 * Shows a side menu of seven titled entries and, on a tap, swaps the matching screen fragment into
 * the activity's fragment container, sets the activity title and closes the menu. Entries are
 * added in onActivityCreated in a fixed order, and onListItemClick maps list positions 0 to 6 onto
 * that same order, so the two must change together. The host activity must be a MainActivity,
 * since every click casts to it.
 */
package si.evvatec.komunikator;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SlidingMenuFragment extends ListFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from the container are not applied to
		// the root view.
		View view = inflater.inflate(R.layout.sliding_menu_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order of these adds defines the positions: 0 phone, 1 contacts, 2 history, 3
		// messages, 4 consumption, 5 other apps, 6 about.
		MenuAdapter adapter = new MenuAdapter(getActivity());
		adapter.add(new MenuEntry(getString(R.string.phonetab)));
		adapter.add(new MenuEntry(getString(R.string.contactstab)));
		adapter.add(new MenuEntry(getString(R.string.historytab)));
		adapter.add(new MenuEntry(getString(R.string.messagestab)));
		adapter.add(new MenuEntry(getString(R.string.consumptionmen)));
		adapter.add(new MenuEntry(getString(R.string.otherappstab)));
		adapter.add(new MenuEntry(getString(R.string.about)));
		
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Each position is checked separately; a position outside 0 to 6 replaces nothing but
		// still toggles the menu at the end.
		if(position == 0){
			// Only the phone screen is added with the tag "phone_screen", so it alone can be found
			// by that tag.
			PhoneScreen screen = PhoneScreen.newInstance();
			// replace removes whatever fragment is in the container; since the transaction is not
			// added to the back stack, Back does not restore the previous screen.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen, "phone_screen");
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.phonetab));
		}
		
		if(position == 1){
			ContactsScreen screen = ContactsScreen.newInstance(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.contactstab));
		}
		
		if(position == 2){
			HistoryScreen screen = HistoryScreen.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.historytab));
		}
		
		if(position == 3){
			SmsHistoryScreen screen = SmsHistoryScreen.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.messagestab));
		}
		
		if(position == 4){
			ConsumptionScreen screen = ConsumptionScreen.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.consumptionmen));
		}
		
		if(position == 5){
			OtherAppsScreen screen = OtherAppsScreen.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.otherappstab));
		}
		
		if(position == 6){
			AboutScreen screen = AboutScreen.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, screen);
			ft.commit();
			((MainActivity) getActivity()).setTitle(getString(R.string.about));
		}
		
		((MainActivity) getActivity()).toggleSlidingMenu();
	}

	/**
	 * Holds only the display title, which getView reads directly.
	 */
	private class MenuEntry {
		public String title;
		public MenuEntry(String title) {
			this.title = title;
		}
	}

	public class MenuAdapter extends ArrayAdapter<MenuEntry> {

		public MenuAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout and sets the
			// text itself, bypassing the default ArrayAdapter row creation.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when convertView is null, and the
			// title is set every time so a reused row does not keep its old text.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sliding_menu_list_row, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).title);
			return convertView;
		}

	}
}
