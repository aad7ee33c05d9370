/*
 * Tests getValidPhoneNumber, which should return typed numbers as digits only: short numbers
 * unchanged, Slovenian numbers in national form with a leading 0, foreign numbers as E.164 with a
 * plus sign, and null for anything else.
 */
package si.evvatec.komunikator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static si.evvatec.komunikator.util.PhoneNumbersUtils.getValidPhoneNumber;

import org.junit.Test;

public class PhoneNumbersUtilsTest {

	@Test
	public void shortNumbersStayAsTheyAre() {
		assertEquals("112", getValidPhoneNumber("112"));
		assertEquals("1988", getValidPhoneNumber("1988"));
		assertEquals("19880", getValidPhoneNumber("19 880"));
	}

	@Test
	public void slovenianNumbersBecomeNational() {
		assertEquals("041123456", getValidPhoneNumber("041 123 456"));
		assertEquals("014721234", getValidPhoneNumber("(01) 472-1234"));
		assertEquals("041123456", getValidPhoneNumber("+386 41 123 456"));
		// The 00 prefix counts the same as a plus sign, so 00386 41123456 ends as 041123456.
		assertEquals("041123456", getValidPhoneNumber("0038641123456"));
		assertNull(getValidPhoneNumber("041 123"));
	}

	@Test
	public void foreignNumbersKeepE164WhenTheirCountryAssignsThem() {
		assertEquals("+493012345678", getValidPhoneNumber("+49 30 12345678"));
		assertEquals("+493012345678", getValidPhoneNumber("0049 30 12345678"));
		assertNull(getValidPhoneNumber("+1 555 555 5555"));
		// Without a plus sign or 00, the leading 49 is not read as a country code, so the number
		// is refused.
		assertNull(getValidPhoneNumber("49301234567"));
	}

	@Test
	public void anythingButDigitsIsRefused() {
		assertNull(getValidPhoneNumber("041 12a 456"));
		assertNull(getValidPhoneNumber("*100#"));
	}
}
