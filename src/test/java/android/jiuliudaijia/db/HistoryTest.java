/*
 * Checks the local place-history store through DbUtils. Inserting the same place name twice for
 * the same user and data type keeps a single row, and each user's rows stay separate. Reads are
 * filtered by type and user and limited by two numbers: (0, 10) gives both of a user's rows, and
 * (1, 1) gives one. Removal clears only one user's rows of one type. The static DbUtils.db is
 * cleared first so a helper opened for an earlier test's application is not reused.
 */
package android.jiuliudaijia.db;

import android.content.Context;
import android.jiuliudaijia.model.AddressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The place-search history in the local database (DBHelper, DbUtils). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Every place shares the address, coordinates, distance and data type 1, so only the name and
	 * the user vary between rows.
	 */
	private static AddressInfo place(String name) {
		AddressInfo ai = new AddressInfo();
		ai.setName(name);
		ai.setAddress("东长安街");
		ai.setLatitude(39.9087);
		ai.setLongitude(116.3975);
		ai.setDistance("850米");
		ai.setDataType("1");
		return ai;
	}

	@Test
	public void keptOncePerNameTypeAndUserAndReadBackWithItsType() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// DbUtils keeps its helper in a static field; each test's application needs its own.
		DbUtils.db = null;
		// The second identical insert must not add a row, which the size of 2 below confirms.
		DbUtils.insertAddressInfo(c, place("天安门"), "13800138000");
		DbUtils.insertAddressInfo(c, place("天安门"), "13800138000");
		DbUtils.insertAddressInfo(c, place("天安门"), "13900139000");
		DbUtils.insertAddressInfo(c, place("王府井"), "13800138000");

		List<AddressInfo> mine = DbUtils.getAddressInfos(c, 0, 10, "1", "13800138000");
		assertEquals(2, mine.size());
		assertEquals("天安门", mine.get(0).getName());
		// The distance and data type are expected to read back exactly as stored.
		assertEquals("850米", mine.get(0).getDistance());
		assertEquals("1", mine.get(0).getDataType());
		assertEquals(1, DbUtils.getAddressInfos(c, 1, 1, "1", "13800138000").size());

		// Removal takes a type and a user, so the other user's row of the same type must survive.
		DbUtils.removeAddressInfo(c, "1", "13800138000");
		assertTrue(DbUtils.getAddressInfos(c, 0, 10, "1", "13800138000").isEmpty());
		assertEquals(1, DbUtils.getAddressInfos(c, 0, 10, "1", "13900139000").size());
	}
}
