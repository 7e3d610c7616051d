/*
 * Holds one landline read from a JSON object plus its number, and answers questions about its pool
 * and status. The constructor rejects a missing number or JSON lacking "pool", "prefisso",
 * "source" or "stato", stores the number with its E.164 form for region IT, then parses the fields
 * once. The pool string alone decides whether the line counts as free or as one of the Smart
 * tiers.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import org.json.JSONObject;

public class Landline {

  /**
   * The order of the constants matters: parse uses the integer "stato" value as an index into
   * them, so 2 yields ACTIVE.
   */
  public enum Status {
    AVAILABLE,
    BOOKED,
    ACTIVE,
    EXPIRED,
    RESERVED,
    ACTIVATING,
    DISCARDED,
    DISPUTED,
    SUSPENDED,
    OVERLAPPING,
    CLOSED,
    KIDNAPPED,
    UNKNOWN
  }

  private String mNumber;
  private String mNumberInE164Format;
  private String mPool;
  private String mPrefix;
  private String mSource;
  private Status mStatus;

  /**
   * Available in JSON format.
   */
  private JSONObject mJSON;

  private Landline() {
    // Hide default constructor. Alternatively use Landline(String, JSONObject) constructor.
  }

  public Landline(String number, JSONObject jsonLandline) throws Throwable {
    if (!checkData(number, jsonLandline)) {
      throw new IllegalArgumentException("Invalid landline JSONObject!");
    }
    // Store source data.
    this.mNumber = number;
    this.mJSON = jsonLandline;
    mNumberInE164Format = PhoneNumbersUtils.getE164PhoneNumber(number, "IT");
    parse();
  }

  private boolean checkData(String number, JSONObject jsonLandline) {
    return !CommonUtils.isEmpty(number) && jsonLandline != null && jsonLandline.has("pool") && jsonLandline.has("prefisso") && jsonLandline.has("source") && jsonLandline.has("stato");
  }

  private void parse() throws Throwable {
    mPool = CommonUtils.getJSONStringValue(mJSON, "pool");
    mPrefix = CommonUtils.getJSONStringValue(mJSON, "prefisso");
    mSource = CommonUtils.getJSONStringValue(mJSON, "source");
    mStatus = Status.UNKNOWN;
    try {
      // A missing value or one outside 0 to 12 throws here, leaving the status UNKNOWN.
      mStatus = Status.values()[CommonUtils.getJSONIntegerValue(mJSON, "stato").intValue()];
    } catch (Throwable t) {
      // Ignore.
    }
  }

  @Override
  public String toString() {
    return String.format("{mNumber(%s),mPool(%s),mPrefix(%s),mSource(%s),mStatus(%s)}", mNumber, mPool, mPrefix, mSource, mStatus);
  }

  public String getNumber() {
    return mNumber;
  }

  public String getNumberE164() {
    return mNumberInE164Format;
  }

  public String getPool() {
    return mPool;
  }

  public String getPrefix() {
    return mPrefix;
  }

  public String getSource() {
    return mSource;
  }

  public Status getStatus() {
    return mStatus;
  }

  public boolean isActive() {
    return mStatus == Status.ACTIVE;
  }

  public boolean isFreeNumber() {
    // Unlike the Smart checks, this pool comparison ignores case.
    return "FREE".equalsIgnoreCase(mPool);
  }

  public boolean isItalian() {
    return getNumberE164().startsWith("+39");
  }

  public boolean isSmartNumber() {
    // True for pool "SMART", any SMARTPRO1 to SMARTPRO3 pool, or any pool starting with "SMARTPN".
    return CommonUtils.equals(mPool, "SMART") || isSmartNumberPro() || isSmartNumberBusiness();
  }

  public boolean isSmartNumberPro() {
    return isSmartNumberPro1() || isSmartNumberPro2() || isSmartNumberPro3();
  }

  public boolean isSmartNumberPro1() {
    return CommonUtils.equals(mPool, "SMARTPRO1");
  }

  public boolean isSmartNumberPro2() {
    return CommonUtils.equals(mPool, "SMARTPRO2");
  }

  public boolean isSmartNumberPro3() {
    return CommonUtils.equals(mPool, "SMARTPRO3");
  }

  public boolean isSmartNumberBusiness() {
    return CommonUtils.isNotEmpty(mPool) && mPool.startsWith("SMARTPN");
  }

  public String getDisplayName(boolean showPlusSign) {
    return PhoneNumbersUtils.displayE164(getNumberE164(), showPlusSign);
  }
}
