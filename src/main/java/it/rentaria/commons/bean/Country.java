/*
 * Models a country as an upper-case ISO code, a stored name and a Locale derived from the code,
 * built from {"code","name"} JSON. Lookups read a JSON "countries" array, preferring a downloaded
 * file and falling back to the bundled countries.json asset; each call to fromIsoCC or
 * getCountriesList re-reads and re-parses it. Identity is the ISO code alone, while the name shown
 * to users is localised.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.CountriesBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Country {
    private String mIsoCC;
    private String mName;
    private Locale mLocale;

    private static final String KEY_CODE = "code";
    private static final String KEY_NAME = "name";
    /**
     * Built through the same JSON path as loaded entries, so its locale and name behave like
     * theirs.
     */
    public static final Country ITALY = fromJSON(String.format("{\"" + KEY_CODE + "\":\"%s\",\"" + KEY_NAME + "\":\"%s\"}","IT","Italy"));

    public static Country fromJSON(String aJson) {
        // Malformed JSON gives null instead of an exception.
        try { return fromJSON(new JSONObject(aJson)); } catch (Throwable th) {}
        return null;
    }

    public static Country fromJSON(JSONObject aJson) {
        Country aCountry = null;
        if (aJson != null && aJson.has(KEY_CODE) && aJson.has(KEY_NAME)) {
            aCountry = new Country();
            aCountry.mIsoCC = LocaleUtils.toUpperCaseUsingRootLocale(CommonUtils.getJSONStringValue(aJson,KEY_CODE));
            aCountry.mName = CommonUtils.getJSONStringValue(aJson,KEY_NAME);
            // The locale uses the code as both language and country, e.g. "IT" gives
            // Locale("it","IT"); if construction fails mLocale stays null and getName falls back
            // to the stored name.
            try { aCountry.mLocale = new Locale (LocaleUtils.toLowerCaseUsingRootLocale(aCountry.mIsoCC), aCountry.mIsoCC); } catch (Throwable th) { aCountry.mLocale = null; }
        }
        return aCountry;
    }

    public static Country fromIsoCC(String aIsoCC) {
        final JSONArray countries = getCountries();
        if (countries != null && CommonUtils.isNotEmpty(aIsoCC)) {
            // Upper-casing with the root locale makes the match case-insensitive, so "it" finds
            // the "IT" entry; the first match in array order wins.
            final String UPPER_ISO_CC = LocaleUtils.toUpperCaseUsingRootLocale(aIsoCC);
            final int size = countries.length();
            for (int i=0; i<size; i++) {
                Country aCountry = fromJSON(CommonUtils.getJSONObjectValue(countries,i));
                if (aCountry != null && CommonUtils.equals(aCountry.getIsoCC(),UPPER_ISO_CC)) return aCountry;
            }
        }
        return null;
    }

    public String getName() {
        if (mLocale == null) return mName;
        // Display names come from the platform locale data, in Italian when the app language is
        // Italian and US English otherwise, so the JSON "name" is used only without a locale.
        return mLocale.getDisplayCountry(CommonUtils.isCurrentLanguageItalian()?Locale.ITALY:Locale.US);
    }

    public String getIsoCC() {
        return mIsoCC;
    }

    @Override
    public String toString() {
        return String.format("name(%s),cc(%s)", getName(), mIsoCC);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CODE,mIsoCC);
            // Writes the stored JSON name, not the localised one, so the output can be fed back to
            // fromJSON.
            json.put(KEY_NAME,mName);
        } catch (Throwable th) {}
        return json;
    }

    public boolean isItaly() {
        return CommonUtils.equals(mIsoCC,"IT".toUpperCase());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        // Equality and hashCode use only the ISO code, so two entries with different names but the
        // same code are equal.
        return mIsoCC.equals(country.mIsoCC);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mIsoCC);
    }

    private static JSONArray getCountries() {
        InputStream is = null;
        JSONObject jObj = null;
        JSONArray countriesArray = null;
        try {
            final File outputFile = CountriesBase.getUpdatedCountriesFile();
            // The updated file is used only if it exists and is non-empty; otherwise the embedded
            // asset is read.
            if (outputFile.exists() && outputFile.length() > 0) {
                Logger.logd(null, "Countries=>uses updated file");
                is = new FileInputStream(outputFile);
            } else {
                Logger.logd(null, "Countries=>uses embedded file");
                is = Application.getInstance().getAssets().open("countries.json");
            }
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            jObj = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            countriesArray = CommonUtils.getJSONArrayValue(jObj,"countries");
        } catch (Throwable th) {
            try { if (is != null) is.close(); } catch (Throwable th1) {}
            // Any read or parse failure closes the stream and returns null, which callers treat as
            // no countries.
            return null;
        }
        try { if (is != null) is.close(); } catch (Throwable th) {}
        return countriesArray;
    }

    public static List<Country> getCountriesList() {
        List<Country> retList = new ArrayList<>();
        JSONArray countries = getCountries();
        if (countries != null) {
            int size = countries.length();
            Country aCountry;
            for (int i=0; i<size; i++) {
                aCountry = Country.fromJSON(CommonUtils.getJSONObjectValue(countries,i));
                if (aCountry != null) retList.add(aCountry);
            }
        }
        // Sorted by localised display name, so the order depends on the current language.
        Collections.sort(retList, new CountryComparator());
        return retList;
    }

    private static class CountryComparator implements Comparator<Country> {
        @Override
        public int compare(Country c1, Country c2) {
            return c1.getName().compareTo(c2.getName());
        }
    }

}
