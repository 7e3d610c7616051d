/*
 * Static helpers that classify, validate, format and normalise phone number strings, mostly by
 * parsing them with libphonenumber against an ISO region code, plus regex checks for short service
 * numbers and SIP URI number forms. Most string validators share one retry rule: a number with no
 * leading "+" or "00" that fails is tried once more with "+" prepended, so its leading digits are
 * read as a calling code. Formatters apply the same idea through
 * preProcessPhoneNumberForFormatting before parsing, and on failure they fall back to the input.
 * getDeviceMSISDNs collects the device's own numbers from the SIM line and from account names,
 * normalised to national digits. The only shared state is the compiled patterns and the library
 * singleton.
 */
package it.rentaria.phonenumbers;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.util.Patterns;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PermissionsManagerBase;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PhoneNumbersUtils {
   /**
    * Italian defaults; displayE164 formats against DEFAULT_ISO_COUNTRY_CODE.
    */
   public static final String DEFAULT_ISO_COUNTRY_CODE = "IT";
   public static final String DEFAULT_MSISDN_PREFIX = "39";
   public static final String DEFAULT_MSISDN_E164_PREFIX = "+39";
   private static final String PROVISIONING_TESTING_MSISDN_PREFIX = "999";
   /**
    * Android's loose phone-text pattern, used only by isValidPhonePattern to pre-filter SIM and
    * account strings before parsing.
    */
   private static final Pattern mPhonePattern = Patterns.PHONE;
   private static final Pattern mRegExDigitsOnly = Pattern.compile("^\\d+$");
   /**
    * Used together by preProcessNumber: this pattern strips everything except "+" and digits, then
    * the trailer pattern strips non-digits after the first character.
    */
   private static final Pattern mPreProcessNumberReExHeader = Pattern.compile("[^+\\d]");
   private static final Pattern mPreProcessNumberReExTrailer = Pattern.compile("\\D");
   /**
    * Seven-character strings starting with 5; isFullUri additionally rejects a second digit of 1
    * or 5.
    */
   private static final Pattern mURIFullReEx_5xxxxxx = Pattern.compile("^5\\d{6}$");
   private static final Pattern mURIFullReEx_54xxxxxxxx = Pattern.compile("^54\\d{8}$");
   private static final Pattern mURILightReEx_1000xxxxxx = Pattern.compile("^1000\\d{6,}$");
   private static final Pattern mURILightReEx_2000xxxxxx = Pattern.compile("^2000\\d{6,}$");
   /**
    * Matches exactly 911, 112, 113, 114, 115 or 118 as the whole string.
    */
   private static final Pattern mEmergencyNumberReEx = Pattern.compile("^(911|11[23458])$");
   private static final Pattern mUtilityNumberReEx = Pattern.compile("^(11(7|6\\d{0,3})|196\\d{0,3}|15(00|10|15|18|22|25|30|33|44))$");
   /**
    * Whole-string match only; the alternatives ending in \d+ need at least one digit after the
    * listed prefix, e.g. 800 alone does not match but 8001 does.
    */
   private static final Pattern mSpecialRateNumberReEx = Pattern.compile("^(4242|(178|199|8(00|03|40|41|47|48|91|92|93|95|99|94|9111))\\d+|12\\d{2}|1(19|30|33|39|45|46|55|56|58|59|60|77|80|87|90|91|93|95)|192(090|130|194|192|8|132|000|193))$");   
   
   /**
    * Example: 5234567 is true, 5123456 and 5534567 are false because of the second-digit check,
    * and 5412345678 is true through the ten-digit 54 pattern.
    */
   public static boolean isFullUri(String number) {
      if (CommonUtils.isNotEmpty(number)) {
         if ((mURIFullReEx_5xxxxxx.matcher(number).matches() && number.charAt(1) != '1' && number.charAt(1) != '5') || mURIFullReEx_54xxxxxxxx.matcher(number).matches())
            return true;
      }
      return false;      
   }
   
   /**
    * True for 1000 or 2000 followed by at least six more digits, e.g. 1000123456; 100012345 has
    * only five digits after the prefix and fails.
    */
   public static boolean isLightUri(String number) {
      return CommonUtils.isNotEmpty(number) && (mURILightReEx_1000xxxxxx.matcher(number).matches() || mURILightReEx_2000xxxxxx.matcher(number).matches());         
   }
   
   public static boolean isEmergencyNumber(String number) {
      return CommonUtils.isNotEmpty(number) && mEmergencyNumberReEx.matcher(number).matches();
   }
   
   /**
    * Union of the emergency, utility and special-rate patterns, so every emergency number is also
    * special.
    */
   public static boolean isSpecialNumber(String number) {
      return CommonUtils.isNotEmpty(number) && (mEmergencyNumberReEx.matcher(number).matches() || mUtilityNumberReEx.matcher(number).matches() || mSpecialRateNumberReEx.matcher(number).matches());      
   }
   
   public static boolean isSipUri(String number) {
      return isFullUri(number) || isLightUri(number);      
   }

   /**
    * Null gives false instead of reaching the matcher.
    */
   public static boolean isValidPhonePattern(String phone) {
      return phone !=  null ? mPhonePattern.matcher(phone).matches() : false;
   }

   /**
    * Accepts provisioning test numbers for IT only: longer than three characters and starting with
    * 999, or with the library's calling code for IT followed by 999.
    */
   public static boolean isValidMobileForTesting(String phone, String isoCountryCode) {
      return isoCountryCode.equals("IT") && phone.length() > 3 && (phone.startsWith(PROVISIONING_TESTING_MSISDN_PREFIX) || phone.startsWith(PhoneNumberUtil.getInstance().getCountryCodeForRegion("IT") + PROVISIONING_TESTING_MSISDN_PREFIX ));
   }

   /**
    * True when the string has no explicit international marker; such strings get one retry with
    * "+" prepended, e.g. 393331234567 is retried as +393331234567.
    */
   private static boolean checkForTryUsingProxyFormat(String phone) {
      return phone != null && !phone.startsWith("+") && !phone.startsWith("00");
   }
   
   
   /**
    * Returns "+" plus phone only when the raw input is invalid for the region but the plus form is
    * valid; otherwise returns the input unchanged, so valid national numbers and numbers starting
    * with + or 00 pass through.
    */
   private static String preProcessPhoneNumberForFormatting(String phone, String isoCountryCode) {
      if (phone != null && !doIsValidPhoneNumber(phone, isoCountryCode, false) && checkForTryUsingProxyFormat(phone)) {
         String proxyPhone = "+" + phone;
         if (doIsValidPhoneNumber(proxyPhone, isoCountryCode, false))
            return proxyPhone;         
      }
      return phone;
   }
      
   
   /**
    * Public validators take the retry flag from checkForTryUsingProxyFormat, so a number already
    * starting with + or 00 is checked only once.
    */
   public static boolean isValidPhoneNumber(String phone, String isoCountryCode) {
      return doIsValidPhoneNumber(phone, isoCountryCode, checkForTryUsingProxyFormat(phone));
   }
   
   /**
    * Recursion is at most one level deep because the retry passes false; any Throwable from
    * parsing or validation yields false.
    */
   private static boolean doIsValidPhoneNumber(String phone, String isoCountryCode, boolean tryUsingProxyFormat) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
         Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, isoCountryCode);
         if (phoneNumberUtil.isValidNumber(phoneNumber))
            return true;
         if (tryUsingProxyFormat)
            return doIsValidPhoneNumber("+" + phone, isoCountryCode, false);
         return false;   
      }   catch (Throwable t) {
         return false;
      }            
   }   

   /**
    * The region is upper-cased before parsing, and only NumberParseException is caught; a parsed
    * number that is not mobile is retried in plus form when allowed.
    */
   private static boolean doIsValidMobile(String phone, String countryCode, boolean tryProxyFormat) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber phoneNumber;
      try {
         phoneNumber = phoneNumberUtil.parse(phone, countryCode.toUpperCase());
      } catch (NumberParseException e) {
         return false;
      }
      if (isValidMobile(phoneNumber))
         return true;
      if (tryProxyFormat)
         return doIsValidMobile("+" + phone, countryCode, false);
      return false;   
   }
   
   /**
    * FIXED_LINE_OR_MOBILE also counts as mobile, for numbers the library cannot place in one of
    * the two types.
    */
   public static boolean isValidMobile(Phonenumber.PhoneNumber phoneNumber) {      
      PhoneNumberUtil.PhoneNumberType numberType = PhoneNumberUtil.getInstance().getNumberType(phoneNumber);
      return numberType == PhoneNumberUtil.PhoneNumberType.MOBILE || numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;       
   }
   
   public static boolean isValidMobile(String phone, String countryCode) {      
      return doIsValidMobile(phone, countryCode, checkForTryUsingProxyFormat(phone));
   }
      
   /**
    * Only FIXED_LINE counts; FIXED_LINE_OR_MOBILE numbers are treated as mobile here, not as
    * landlines.
    */
   public static boolean isValidLandline(Phonenumber.PhoneNumber phoneNumber) {      
      PhoneNumberUtil.PhoneNumberType numberType = PhoneNumberUtil.getInstance().getNumberType(phoneNumber);
      return numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE;       
   }
   
   public static boolean isValidLandline(String phone, String countryCode) {      
      return doIsValidLandline(phone, countryCode, checkForTryUsingProxyFormat(phone));
   }
   
   public static boolean isValidNumber(Phonenumber.PhoneNumber phoneNumber) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();            
      return phoneNumberUtil.isValidNumber(phoneNumber);
   }

   private static boolean doIsValidLandline(String phone, String countryCode, boolean tryProxyFormat) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber phoneNumber;
      try {
         phoneNumber = phoneNumberUtil.parse(phone, countryCode.toUpperCase());
      } catch (NumberParseException e) {
         return false;
      }
      if (isValidLandline(phoneNumber))
         return true;
      if (tryProxyFormat)
         return doIsValidLandline("+" + phone, countryCode, false);
      return false;   
   }
   
   
   public static boolean isValidLocalFixedNumber(String phone, String isoCountryCode) {
      return doIsValidLocalFixedNumber(phone, isoCountryCode, checkForTryUsingProxyFormat(phone));      
   }
   
   private static boolean doIsValidLocalFixedNumber(String phone, String isoCountryCode, boolean tryUsingProxyFormat) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber phoneNumber;
      try {
         phoneNumber = phoneNumberUtil.parse(phone, isoCountryCode.toUpperCase());
      } catch (NumberParseException e) {
         return false;
      }      
      boolean isValid = phoneNumberUtil.isValidNumber(phoneNumber);
      // Local means the parsed calling code equals the calling code of the given region, e.g. 39
      // for IT.
      boolean isLocalFixed = isValid && phoneNumberUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE && phoneNumber.getCountryCode() == phoneNumberUtil.getCountryCodeForRegion(isoCountryCode.toUpperCase());
      // The retry happens only when the first parse gave an invalid number; a valid number that is
      // mobile or foreign is final and is not reread with "+".
      if (!isLocalFixed && tryUsingProxyFormat && !isValid)
         return doIsValidLocalFixedNumber("+" + phone, isoCountryCode, false);
      return isLocalFixed;
   }
   
   /**
    * Takes the national format and cuts it at the first space, returning the leading group the
    * library prints; with no space, indexOf gives -1, substring throws and null is returned.
    */
   public static String getLocalAreaCodeFromNumber(String phone, String isoCountryCode) {
      try {
         if (isValidPhoneNumber(phone, isoCountryCode)) {         
            String nationalFormat = getFormattedPhoneNumberInNationalFormat(phone, isoCountryCode);
            return nationalFormat.substring(0, nationalFormat.indexOf(" "));
         }
      } catch (Throwable t) {
         
      }
      return null;
   }
   
   public static boolean isValidInternationalNumber(String phone, String isoCountryCode) {
      return doIsValidInternationalNumber(phone, isoCountryCode, checkForTryUsingProxyFormat(phone));
   }
   
   /**
    * True only for a valid number whose calling code differs from the region's; a valid domestic
    * number yields false.
    */
   public static boolean isValidInternationalNumber(Phonenumber.PhoneNumber phoneNumber, String isoCountryCode) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      boolean isValid = phoneNumberUtil.isValidNumber(phoneNumber);
      return isValid && phoneNumber.getCountryCode() != phoneNumberUtil.getCountryCodeForRegion(isoCountryCode);
   }
   
   private static boolean doIsValidInternationalNumber(String phone, String isoCountryCode, boolean tryUsingProxyFormat) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber phoneNumber;
      try {
         phoneNumber = phoneNumberUtil.parse(phone, isoCountryCode.toUpperCase());
      } catch (NumberParseException e) {
         return false;
      }      
      boolean isValid = phoneNumberUtil.isValidNumber(phoneNumber);
      boolean isInternational = isValid && phoneNumber.getCountryCode() != phoneNumberUtil.getCountryCodeForRegion(isoCountryCode.toUpperCase());
      if (!isInternational && tryUsingProxyFormat && !isValid)
         return doIsValidInternationalNumber("+" + phone, isoCountryCode, false);
      return isInternational;      
   }
   
   /**
    * parseAndKeepRawInput parses the preprocessed string; on any failure that string is returned
    * unformatted.
    */
   private static String getFormattedPhoneNumber(String phone, String isoCountryCode, PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) {
      String userNumber = preProcessPhoneNumberForFormatting(phone, isoCountryCode);
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
         Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(userNumber, isoCountryCode);
         return phoneNumberUtil.format(phoneNumber, phoneNumberFormat);
      } catch (Throwable t) {
         
      }
      return userNumber;
   }
   
   public static String getFormattedPhoneNumber(String phone, String isoCountryCode) {
      return getFormattedPhoneNumber(phone, isoCountryCode, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
   }
   
   public static String getFormattedPhoneNumberInNationalFormat(String phone, String isoCountryCode) {
      return getFormattedPhoneNumber(phone, isoCountryCode, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
   }
   
   /**
    * Drops "+" and the calling code from the E.164 string: for calling code 39, indexToRemove is
    * 3, so +393331234567 becomes 3331234567. Returns null when parsing fails or nothing follows
    * the prefix.
    */
   public static String getPhoneNumberInNationalFormat(String phone, String isoCountryCode) {
      try {
         String userNumber = preProcessPhoneNumberForFormatting(phone, isoCountryCode);
         Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(userNumber, isoCountryCode);
         String e164PhoneNumber = getE164PhoneNumber(phoneNumber, null);
         int indexToRemove = Integer.toString(phoneNumber.getCountryCode()).length() + 1;
         if (e164PhoneNumber.length() > indexToRemove)
            return e164PhoneNumber.substring(indexToRemove);
      } catch (Throwable t) {
         
      }
      return null;
   }
   
   /**
    * Same trimming as the string overload, without the preprocessing and parse steps.
    */
   public static String getPhoneNumberInNationalFormat(Phonenumber.PhoneNumber phoneNumber) {
      try {         
         String e164PhoneNumber = getE164PhoneNumber(phoneNumber, null);
         int indexToRemove = Integer.toString(phoneNumber.getCountryCode()).length() + 1;
         if (e164PhoneNumber.length() > indexToRemove)
            return e164PhoneNumber.substring(indexToRemove);
      } catch (Throwable t) {
         
      }
      return null;
   }   
   
   /**
    * For numbers the library judges invalid, the "+<calling code>" prefix is stripped, e.g.
    * +391234 becomes 1234. defaultValue survives only if formatting itself throws.
    */
   public static String getE164PhoneNumber(Phonenumber.PhoneNumber userNumber, String defaultValue) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      String e164Number = defaultValue;
      try {
         e164Number = phoneNumberUtil.format(userNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
         if (!phoneNumberUtil.isValidNumber(userNumber)) {
            String prefix = "+" + userNumber.getCountryCode();
            if (e164Number.indexOf(prefix) == 0)
               e164Number = e164Number.substring(prefix.length());   
         }         
      } catch (Throwable t) {            
      }
      return e164Number;     
   }      
   
   /**
    * On parse failure, returns the preprocessed string, which may have gained a leading "+".
    */
   public static String getE164PhoneNumber(String phone, String isoCountryCode) {
      String userNumber = preProcessPhoneNumberForFormatting(phone, isoCountryCode);
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
         Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(userNumber, isoCountryCode);
         return getE164PhoneNumber(phoneNumber, userNumber);
      } catch (Throwable t) {
         
      }
      return userNumber;
   }
         
   
   /**
    * Returns the library's region code, such as IT, not the numeric calling code.
    */
   public static String getCountryCodeFromNumber(Phonenumber.PhoneNumber phoneNumber) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      return phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
   }
   
   /**
    * Null when parsing fails or the number is invalid; the region is upper-cased with an ASCII
    * locale before parsing.
    */
   public static String getCountryCodeFromNumber(String phone, String isoCountryCode) {
      try {
         PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
         Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, LocaleUtils.toUpperCaseUsingASCIILocale(isoCountryCode));
         if (isValidNumber(phoneNumber))
            return getCountryCodeFromNumber(phoneNumber);            
      } catch (Throwable t) {      
      }
      return null;
   }
   
   
   /**
    * API form is E.164 without "+", e.g. +393331234567 becomes 393331234567; IT test numbers skip
    * parsing and are returned as given.
    */
   public static String getNumberInAPIFormat(String phone, String isoCountryCode) {
      String result;
      if (!isValidMobileForTesting(phone, isoCountryCode))
         result = getE164PhoneNumber(phone, isoCountryCode).replace("+","");
      else
         result = phone; 
      return result;
   }

   /**
    * API-form numbers carry no "+", so one is added to make the parser read the leading digits as
    * a calling code.
    */
   public static String getFormattedPhoneNumberByApiFormat(String phone, String isoCountryCode) {
      return getFormattedPhoneNumber(String.format("+%s",phone), isoCountryCode);
   }

   public static String getE164PhoneNumberByApiFormat(String phone, String isoCountryCode) {
      return getE164PhoneNumber(String.format("+%s",phone),isoCountryCode);
   }

   /**
    * Null for null input, SIP URI numbers, or numbers still invalid after the "+" retry. Validity
    * is checked on the preprocessed string with the retry off, because preprocessing has already
    * tried it.
    */
   public static String getFormattedPhoneNumberOrNull(String phone, boolean useE164, String isoCountryCode) {
      if (phone != null && !isSipUri(phone)) {
         String userNumber = preProcessPhoneNumberForFormatting(phone, isoCountryCode);
         if (doIsValidPhoneNumber(userNumber, isoCountryCode, false)) {
            if (useE164)
               return getE164PhoneNumber(userNumber, isoCountryCode);
            return getFormattedPhoneNumber(userNumber, isoCountryCode);
         }            
      }
      return null;      
   }
      
   /**
    * Order matters: null maps to the default string resource, SIP URI numbers return raw before
    * any parsing, and anything that cannot be formatted falls back to the raw input.
    */
   public static String getURIOrFormattedPhoneNumberOrDefault(Context context, String phone, boolean useE164, int defaultValueResId, String isoCountryCode) {
      if (phone == null)
         return context.getString(defaultValueResId);
      if (isSipUri(phone))
         return phone;
      String formattedPhoneNumber = getFormattedPhoneNumberOrNull(phone, useE164, isoCountryCode);
      if (formattedPhoneNumber != null)
         return formattedPhoneNumber;
      return phone;
   }      
   
   /**
    * SIP URI numbers and valid numbers go through getE164PhoneNumber; any other input is returned
    * unchanged.
    */
   public static String getNumberSearchPattern(String number, String isoCountryCode) {
      if (isSipUri(number) || isValidPhoneNumber(number, isoCountryCode)) 
         return getE164PhoneNumber(number, isoCountryCode);
      return number;
    }
   
   
   /**
    * Feeds every character into a fresh AsYouTypeFormatter and keeps only the last output. An
    * empty string skips the loop and comes back as is, and any exception returns the input.
    */
   public static String getAsYouTypeFormattedNumber(String phoneToFormat, String isoCountryCode) {
      String result = phoneToFormat;
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
         AsYouTypeFormatter formatter = phoneNumberUtil.getAsYouTypeFormatter(isoCountryCode);
         String formatted = phoneToFormat;
         for (char ch : phoneToFormat.toCharArray()) {
            formatted = formatter.inputDigit(ch);
         }      
         result = formatted;
      } catch (Throwable t) {         
      }      
      return result;    
   }   
   
   /**
    * Returns "+" followed by the library's calling code for the region; the result is empty only
    * if the lookup throws.
    */
   public static String getInternationalPrefix(String isoCountryCode) {
      String prefix = "";
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
         prefix = "+" + phoneNumberUtil.getCountryCodeForRegion(isoCountryCode);
      } catch (Throwable t) {         
      }  
      return prefix;
   }

   /**
    * Null or empty gives false; otherwise the whole string must be digits.
    */
   public static boolean isOnlyDigitsPattern(String text) {
      return CommonUtils.isNotEmpty(text) ? mRegExDigitsOnly.matcher(text).matches() : false;
   }

   /**
    * Example: "+39+333 12" becomes "+39+33312" after the first pass and "+3933312" after the
    * second, so only a plus in the first position survives. Strings of length 0 or 1 skip the
    * second pass.
    */
   public static String preProcessNumber(String number) {      
      number = mPreProcessNumberReExHeader.matcher(number).replaceAll("");
      if (number.length() > 1) {
          number = number.charAt(0) + mPreProcessNumberReExTrailer.matcher(number.substring(1)).replaceAll("");
      }
      return number;
   }
   
   
   /**
    * Digit-only strings that are not SIP URI numbers and do not start with 00 get a "+", e.g.
    * 393331234567 becomes +393331234567, while 5234567 stays as it is.
    */
   public static String getExtendedProxyValue(String number) {
      if (PhoneNumbersUtils.isOnlyDigitsPattern(number) && !PhoneNumbersUtils.isSipUri(number) && !number.startsWith("00"))
         number = String.format("+%s", number);
      return number;
   }                  
   
   /**
    * Runs one validation on a new background thread so the library singleton and its data are
    * loaded there. It returns at once, the result is discarded, and failures are only logged.
    */
   public static void preload() {
      Thread t = new Thread() {
         @Override
         public void run() {
            Logger.logd(this, "phoneNumberParsingLibrary preloading...");            
            try {
               PhoneNumbersUtils.doIsValidPhoneNumber("3123456789", "IT", false);               
               Logger.logd(this, "phoneNumberParsingLibrary preload complete");            
            } catch (Throwable t) {
               Logger.loge(this, "phoneNumberParsingLibrary:preload():%s", StackTraceUtil.printStackTrace(t));            
            }
         }      
      };
      t.start();
   }
   
   
   /**
    * Renders each pair as (number,flag) with no separator between pairs; an empty list gives an
    * empty string and a null list gives null.
    */
   public static String getDeviceMSISDNsDescription(List<Pair<String, Boolean>> list) {
      if (list == null)
         return null;
      StringBuilder sb = new StringBuilder();
      for (Pair<String, Boolean> value : list) {
         sb.append(String.format("(%s,%s)",value.first, value.second));         
      }
      return sb.toString(); 
   }
   
   /**
    * Returns pairs of a national-format number and a flag that is true only for the SIM line
    * number and false for account names. Any failure stops collection and returns what was
    * gathered so far.
    */
   public static List<Pair<String, Boolean>> getDeviceMSISDNs(String isoCountry) {
      List<Pair<String, Boolean>> result = new ArrayList<Pair<String, Boolean>>();
      Set<String> preventDuplicates = new HashSet<String>();
      try {
         // step 1: get the SIM MSISDN
         Context context = Application.getInstance();
         // The SIM step needs READ_SMS or READ_PHONE_STATE, and getLine1Number is called only if
         // PERMISSION_READ_PHONE_NUMBERS is also granted.
         if (PermissionsManagerBase.isPermissionGranted(Manifest.permission.READ_SMS) ||
             PermissionsManagerBase.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber;
            if (telephonyManager != null && PermissionsManagerBase.isPermissionGranted(PermissionsManagerBase.PERMISSION_READ_PHONE_NUMBERS)) {
               phoneNumber = telephonyManager.getLine1Number();
               Logger.logd(null,"PhoneNumbersUtils:getDeviceMSISDNs():got number from telephonyManager => %s", phoneNumber);
               if (PhoneNumbersUtils.isValidPhonePattern(phoneNumber)) {
                  phoneNumber = preProcessLocalMSISDN(phoneNumber, isoCountry);                  
                  if (phoneNumber != null) {
                     // Recorded so that the same number found among the account names is not added
                     // a second time.
                     preventDuplicates.add(phoneNumber);
                     result.add(new Pair<String, Boolean>(phoneNumber, true));
                     Logger.logd(null,"PhoneNumbersUtils:getDeviceMSISDNs():added number from telephonyManager to prefilled list=>%s", phoneNumber);
                  }                                   
               } 
               else {
                  Logger.logd(null,"PhoneNumbersUtils:getDeviceMSISDNs():got number from telephonyManager but it has not valid pattern");
               }
            }   
         }
         if (PermissionsManagerBase.isPermissionGranted(Manifest.permission.GET_ACCOUNTS)) {
            // step 2: look for the managed accounts and use their names
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
               String phoneNumber = account.name;
               // Account names are kept only when they look like phone numbers and normalise to a
               // local mobile; duplicates are compared on the national-format string.
               if (PhoneNumbersUtils.isValidPhonePattern(phoneNumber)) {
                  phoneNumber = preProcessLocalMSISDN(phoneNumber, isoCountry);
                  if (CommonUtils.isNotEmpty(phoneNumber) && !preventDuplicates.contains(phoneNumber)) {
                     preventDuplicates.add(phoneNumber);
                     result.add(new Pair<String, Boolean>(phoneNumber, false));
                  }                     
               }                  
            }            
         }
      } catch (Throwable t) {
         Logger.loge(null,"PhoneNumbersUtils::getDeviceMSISDNs():%s", StackTraceUtil.printStackTrace(t));         
      }
      return result;  
   }


   /**
    * Returns null unless the number parses, is a mobile or fixed-or-mobile number, and its region
    * matches isoCountry ignoring case. For example, a valid IT mobile given with +39 and region IT
    * comes back without +39, while the same number with region FR gives null.
    */
   private static String preProcessLocalMSISDN(String phoneNumber, String isoCountry) {
      try {
         PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
         Phonenumber.PhoneNumber newNumber = phoneNumberUtil.parse(phoneNumber, LocaleUtils.toUpperCaseUsingASCIILocale(isoCountry));
         if (!isValidMobile(newNumber)) {
            Logger.logd(null, "PhoneNumbersUtils:preProcessLocalMSISDN(%s),countryCode(%s):number is not a MOBILE", phoneNumber, isoCountry);
            return null;
         }
         String countryCode = getCountryCodeFromNumber(newNumber);
         if (countryCode != null && countryCode.equalsIgnoreCase(isoCountry))
            return getPhoneNumberInNationalFormat(newNumber);
         Logger.logd(null, "PhoneNumbersUtils:preProcessLocalMSISDN(%s),countryCode(%s):retrieved countrycode does not match=>cc(%s)", phoneNumber, isoCountry, countryCode);
      } catch (Throwable t) {

      }
      return null;

   }

   /**
    * Formats against the fixed IT default region, so numbers without a prefix are read as Italian.
    */
   public static String displayE164(String phoneNumber, boolean nationalFormat) {
      if (nationalFormat)
         return getFormattedPhoneNumberInNationalFormat(phoneNumber, DEFAULT_ISO_COUNTRY_CODE);
      return getFormattedPhoneNumber(phoneNumber, DEFAULT_ISO_COUNTRY_CODE);
   }

   
   
}
