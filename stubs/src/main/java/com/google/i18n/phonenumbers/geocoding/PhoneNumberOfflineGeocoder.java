/*
 * Replacement for libphonenumber's geocoder artifact, which no registry serves: describes a valid
 * number by the name of its country, handing on to libphonenumber and the JDK's locale data.
 */
package com.google.i18n.phonenumbers.geocoding;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

public class PhoneNumberOfflineGeocoder {
    private static PhoneNumberOfflineGeocoder sInstance;

    public static synchronized PhoneNumberOfflineGeocoder getInstance() {
        if (sInstance == null) {
            sInstance = new PhoneNumberOfflineGeocoder();
        }
        return sInstance;
    }

    /** The country of a valid number in the given language, or "" when the number is not valid. */
    public String getDescriptionForNumber(PhoneNumber number, Locale languageCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (!util.isValidNumber(number)) {
            return "";
        }
        // This stub names only the country, while libphonenumber's geocoder names a finer area,
        // such as a city, where its data has one.
        return new Locale("", util.getRegionCodeForNumber(number)).getDisplayCountry(languageCode);
    }
}
