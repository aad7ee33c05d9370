/*
 * Tests the contacts screen with contacts inserted into the stub provider. It covers ordering,
 * letter headers, avatars, search, the number dialog surviving recreation, and the compose mode
 * reached from the messages screen. Rows are built straight from the adapter and clicks go through
 * the list, so the screen's own click handling runs.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContactsTest extends AppTestSupport {

	/**
	 * An 8x8 all-red PNG, so an avatar made from it can be recognised by its centre pixel.
	 */
	private static byte[] photo() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static View row(ContactsScreen screen, int position) {
		return row(screen.getListView(), position);
	}

	private static void click(ContactsScreen screen, int position) {
		ListView list = screen.getListView();
		// Clicks with the row view and the adapter's id, as a real tap passes them.
		list.performItemClick(row(screen, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	@Test
	public void listSearchAndPickANumber() throws Exception {
		addContact("bor Kranjc", null, "031 222 333", "2");
		addContact("Ana Kovač", photo(), "041 555 666", "2", "01 472 1234", "1");
		addContact("Bojan Zupan", null, "040 111 222", "3");
		// A contact with no numbers; the count of 3 shows that the list leaves it out.
		addContact("Brez Številke", null);
		signIn(USER, PASSWORD);
		ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = window.get();
		ContactsScreen screen = (ContactsScreen) openFromMenu(main, 1);
		assertEquals("Contacts", main.getActionBar().getTitle().toString());

		ListAdapter adapter = screen.getListAdapter();
		assertEquals(3, adapter.getCount());
		// A header shows only on the first row of a letter: "bor Kranjc" follows "Bojan Zupan" and
		// lowercase b counts as the same letter, so its capital is GONE.
		String[] capitals = { "A", "B", null };
		String[] names = { "Ana Kovač", "Bojan Zupan", "bor Kranjc" };
		for (int i = 0; i < 3; i++) {
			View row = row(screen, i);
			TextView capital = (TextView) row.findViewById(R.id.screen_tab_contacts_item_textView_capital);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText().toString());
			assertEquals(capitals[i] == null ? View.GONE : View.VISIBLE, capital.getVisibility());
			if (capitals[i] != null) {
				assertEquals(capitals[i], capital.getText().toString());
			}
		}
		Bitmap avatar = ((BitmapDrawable) ((ImageView) row(screen, 0).findViewById(R.id.screen_tab_contacts_item_imageView_avatar)).getDrawable()).getBitmap();
		// Ana's photo becomes her avatar; Bojan has none and gets an image whose centre is not
		// red.
		assertEquals(Color.RED, avatar.getPixel(4, 4));
		assertNotEquals(Color.RED, ((BitmapDrawable) ((ImageView) row(screen, 1).findViewById(R.id.screen_tab_contacts_item_imageView_avatar)).getDrawable()).getBitmap().getPixel(4, 4));

		Menu menu = shadowOf(main).getOptionsMenu();
		((SearchView) menu.findItem(R.id.searchcontacts).getActionView()).setQuery("bo", false);
		waitFor(() -> screen.getListAdapter().getCount() == 2);

		// Clicking Bojan's row opens the number dialog.
		click(screen, 0);
		// The system recreates the window (a configuration change): the dialog comes back with its numbers.
		window.recreate();
		main = window.get();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ContactsDialog");
		assertEquals("Bojan Zupan", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
		RadioGroup numbers = (RadioGroup) ((android.view.ViewGroup) dialog.getView().findViewById(R.id.layout_top)).getChildAt(0);
		// A number shows as its type label and its digits without spaces (type 3 reads Work), and
		// the first number is checked.
		assertEquals("Work: 040111222", ((RadioButton) numbers.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) numbers.getChildAt(0)).isChecked());

		// The SMS action opens the thread for the checked number, titled with the contact's name.
		dialog.getView().findViewById(R.id.action_sms_num).performClick();
		idle();
		SmsThreadScreen thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		assertTrue(((TextView) thread.getView().findViewById(R.id.screen_chat_title)).getText().toString().startsWith("Bojan Zupan"));
	}

	@Test
	public void composeModeOpensTheThreadOfTheMobileNumber() throws Exception {
		// One home number (type 1) and two mobile numbers, one of them only "12".
		addContact("Ana Kovač", null, "01 472 1234", "1", "041 555 666", "2", "12", "2");
		startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SmsHistoryScreen messages = (SmsHistoryScreen) openFromMenu(main, 3);
		// new_message on the messages screen opens the contacts screen in compose mode.
		shadowOf(main).clickMenuItem(R.id.new_message);
		idle();
		ContactsScreen screen = (ContactsScreen) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(screen.composeSMS);

		// In compose mode one click goes straight to the thread, with no number dialog.
		click(screen, 0);
		SmsThreadScreen thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		assertEquals("Ana Kovač (160/1)", ((TextView) thread.getView().findViewById(R.id.screen_chat_title)).getText().toString());

		// A number typed with spaces that no contact matches: its thread shows what is sent to it.
		main.onBackPressed();
		idle();
		shadowOf(main).clickMenuItem(R.id.new_message);
		idle();
		ContactsScreen typing = (ContactsScreen) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchcontacts).getActionView();
		search.setQuery("040 123 456", false);
		// Waits until the search matches no contact, then submits the query so a thread opens for
		// the typed number itself.
		waitFor(() -> typing.getListAdapter().isEmpty());
		search.setQuery("040 123 456", true);
		idle();
		View typed = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		((EditText) typed.findViewById(R.id.screen_chat_editText_compose)).setText("Test");
		typed.findViewById(R.id.screen_chat_button_send).performClick();
		idle();
		thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		// The sent text is the thread's only bubble.
		assertEquals(1, thread.getListAdapter().getCount());
		assertEquals("Test", ((TextView) row(thread.getListView(), 0).findViewById(R.id.chat_bubble)).getText().toString());
	}
}
