// Stand-in for the SMS service API's utilities (that API is not served): the locale of a phone
// number, taken from the number's region (libphonenumber) and that region's likely language (ICU).
package cz.evtelor.sms.api.util;

import java.util.Locale;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ibm.icu.util.ULocale;

public final class Utils {

    private Utils() {
    }

    /**
     * @param number a number in international form, e.g. "+420 601 123 456"
     * @return the likely language of the number's region with that region, e.g. cs_CZ
     * @throws NumberParseException if the number cannot be parsed or belongs to no region
     */
    public static Locale getLocaleFromNumber(final String number) throws NumberParseException {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final String region = util.getRegionCodeForNumber(util.parse(number, null));
        if (region == null || PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)) {
            throw new NumberParseException(NumberParseException.ErrorType.INVALID_COUNTRY_CODE,
                    "No region for number " + number);
        }
        final String language = ULocale.addLikelySubtags(new ULocale("und_" + region)).getLanguage();
        return new Locale(language, region);
    }
}
