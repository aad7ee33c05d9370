/*
 * Robolectric tests of DbAdapter against the rows open() seeds: Ana Kovač has two fresh SMS and a
 * missed call, and Janez Novak has one fresh SMS and an outgoing call. column() drains one cursor
 * column into a sorted list, so each assertion holds whatever row order a query returns.
 */
package si.evvatec.komunikator.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private DbAdapter db;

	@Before
	public void open() {
		// open() returns the adapter itself, so the field holds the opened instance; every
		// expected list below counts on these five seeded rows and no others.
		db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createEntry("041555666", "Ana Kovač", "sms", "incoming-fresh", "one");
		db.createEntry("041555666", "Ana Kovač", "sms", "incoming-fresh", "two");
		db.createEntry("014721234", "Janez Novak", "sms", "incoming-fresh", "three");
		db.createEntry("041555666", "Ana Kovač", "call", "missed", "");
		db.createEntry("014721234", "Janez Novak", "call", "outgoing", "");
	}

	@After
	public void close() {
		db.close();
	}

	private static List<String> column(Cursor rows, String column) {
		List<String> values = new ArrayList<String>();
		while (rows.moveToNext()) {
			values.add(rows.getString(rows.getColumnIndexOrThrow(column)));
		}
		Collections.sort(values);
		return values;
	}

	@Test
	public void readingAConversationMarksOnlyItsFreshMessagesRead() {
		db.updateSmsEntries("041555666");
		// Both of Ana's rows lose the fresh mark, while Janez's row, which belongs to another
		// party, keeps it.
		assertEquals(List.of("incoming", "incoming"), column(db.fetchSmsEntries("041555666"), "com_result"));
		assertEquals(List.of("incoming-fresh"), column(db.fetchSmsEntries("014721234"), "com_result"));
	}

	@Test
	public void callSearchMatchesPartOfTheNameOfCallsOnly() {
		// 'kov' finds Kovač despite the capital K, so the match ignores case; each name appears
		// once because only the call rows are searched, not the SMS rows with the same names.
		assertEquals(List.of("Ana Kovač"), column(db.fetchCallEntries("kov"), "contact_name"));
		assertEquals(List.of("Ana Kovač", "Janez Novak"), column(db.fetchCallEntries("ov"), "contact_name"));
	}

	@Test
	public void deletesByTypeAndByParty() {
		db.deleteAllCallEntries();
		assertEquals(List.of(), column(db.fetchCallEntries(), "contact_num"));
		// Each party appears once here, so Ana's two SMS rows come back as a single entry.
		assertEquals(List.of("014721234", "041555666"), column(db.fetchLastSmsEntries(), "contact_num"));

		db.deleteSmsEntries("041555666");
		assertEquals(List.of("014721234"), column(db.fetchLastSmsEntries(), "contact_num"));
		db.deleteAllSmsEntries();
		assertEquals(List.of(), column(db.fetchAllEntries(), "contact_num"));
	}
}
