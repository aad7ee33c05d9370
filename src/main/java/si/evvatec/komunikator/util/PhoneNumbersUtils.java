package si.evvatec.komunikator.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

/**
 * Class which transforms given phone number to international E.164 (full) or national format phone number format. If given number is not valid phone number, returns null.
 * Short numbers (112, 113 and numbers with 4 or 5 digits) are returned without further validation.
 */
public class PhoneNumbersUtils
{
	/**
	 * Throws on a null phoneNumber. "+" becomes "00" so the digits-only check passes, and is
	 * turned back into "+" afterwards.
	 */
	public static String getValidPhoneNumber(String phoneNumber)
	{
		// Remove redundant characters from number.
		String formatedPhoneNumber = phoneNumber.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("+", "00");
		
		// Validate the basic format of the number
		if (!formatedPhoneNumber.matches("[0-9]+"))
		{
			formatedPhoneNumber = null;
		}
		else
		{
			final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			
			// Check for a short number
			if (formatedPhoneNumber.equals("112") || formatedPhoneNumber.equals("113"))
			{
				return formatedPhoneNumber;
			}
			else
			if (formatedPhoneNumber.startsWith("00"))
			{
				// Convert the international calling code "00" at the start of the number back to "+"
				formatedPhoneNumber = formatedPhoneNumber.replaceFirst("00", "+");
			}
			
			// Numbers with 4 or 5 digits are kept as they are
			if (formatedPhoneNumber.length() == 4 || formatedPhoneNumber.length() == 5)
			{
				return formatedPhoneNumber;
			}
			else
			if ((formatedPhoneNumber.startsWith("+") || formatedPhoneNumber.length() > 9)
					&& !formatedPhoneNumber.startsWith("+386"))
			{
				if (formatedPhoneNumber.startsWith("+"))
				{
					// Parse number in International format
					Phonenumber.PhoneNumber internationalNumber;
					try
					{
						// "ZZ" means unknown region, so parsing depends on the country code given
						// after "+".
						internationalNumber = phoneNumberUtil.parse(formatedPhoneNumber, "ZZ");
					}
					catch (NumberParseException e)
					{
						return null;
					}
					
					// Validate geocode of the number
					final PhoneNumberOfflineGeocoder phoneNumberOfflineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
					String description = phoneNumberOfflineGeocoder.getDescriptionForNumber(internationalNumber, Locale.ENGLISH);
					// A foreign number is accepted only if the offline geocoder has a non-empty
					// description for it.
					if (!description.equals(""))
					{
						formatedPhoneNumber = phoneNumberUtil.format(internationalNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
					}
					else
					{
						formatedPhoneNumber = null;
					}
				}
				else
				{
					formatedPhoneNumber = null;
				}
			}
			else
			{
				// Parse number in National format
				Phonenumber.PhoneNumber nationalNumber;
				try
				{
					// Numbers starting with +386, and plain numbers of up to 9 digits, are parsed
					// as Slovenian and returned in national format with spaces and parentheses
					// removed.
					nationalNumber = phoneNumberUtil.parse(formatedPhoneNumber, "SI");
				}
				catch (NumberParseException e)
				{
					return null;
				}
				
				// Validate if the formatedPhoneNumber is valid
				boolean isIsdn = phoneNumberUtil.isValidNumberForRegion(nationalNumber, "SI");
				if (isIsdn)
				{
					formatedPhoneNumber = phoneNumberUtil.format(nationalNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
									.replace(" ", "").replace("(", "").replace(")", "");
				}
				else
				{
					formatedPhoneNumber = null;
				}
			}
		}
		
		return formatedPhoneNumber;
	}
}
