/*
 * Keeps the dial pad's typed input and turns key presses, long presses and pasted text into an
 * edited number string, with optional DTMF tones. Key rows in DATA supply each key's label,
 * sub-label, long-press flag and letter class; press handlers check the view id and the row index
 * against the CLI prefix rules before changing the single shared input. That input is then read in
 * several ways: filtered without the prefix, formatted for display with coloured helpers, checked
 * for dialability, or converted to E.164 with a CLI preference. The tone generator exists only
 * between a visible and a hidden keyboard notification, so tones play only while it is shown.
 */
package it.rentaria.mtalk.bean;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.view.View;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CommonUtils.FormatRule;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class KeyboardHandler {

  private static final int DTMF_DURATION_MS = 120;
  /**
   * From API 21 tones go to the notification stream, below that to the system stream; the
   * activity's volume keys are bound to the same stream.
   */
  private static final int DTMF_STREAM = ApiLevel.supports(21) ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_SYSTEM;
  private static final int DTMF_VOLUME = 50;
  private static final String HEX_COLOR_NUMBER = "#333333";
  private static final String HEX_COLOR_PREFIX = "#999999";
  /**
   * Matches a star or hash optionally followed by 3, 1 and # in that order, so "*", "#3", "#31"
   * and "#31#" all count as a CLI prefix still being typed or just completed.
   */
  private static final Pattern PATTERN_CLI_PREFIX = Pattern.compile("^[*|#]3?1?#?$");
  /**
   * Row order matters: for the digit keys the row index equals the digit, which onPaste relies on,
   * and the view tag passed to onClick must be this row index.
   */
  private static final Object[][] DATA = {
      // ViewResId, VisibleChar, HiddenChar, LongClick, RegEx
      {R.id.v_key_zero, "0", "+", true, ""},
      {R.id.v_key_one, "1", " ", false, ""},
      {R.id.v_key_two, "2", "ABC", false, "[ABC2]"},
      {R.id.v_key_three, "3", "DEF", false, "[DEF3]"},
      {R.id.v_key_four, "4", "GHI", false, "[GHI4]"},
      {R.id.v_key_five, "5", "JKL", false, "[JKL5]"},
      {R.id.v_key_six, "6", "MNO", false, "[MNO6]"},
      {R.id.v_key_seven, "7", "PQRS", false, "[PQRS7]"},
      {R.id.v_key_eight, "8", "TUV", false, "[TUV8]"},
      {R.id.v_key_nine, "9", "WXYZ", false, "[WXYZ9]"},
      {R.id.v_key_star, "*", " ", false, ""},
      {R.id.v_key_hash, "#", " ", false, ""}};
  private static final String mCountryCode = "IT";
  /**
   * One letter class such as "[ABC2]" per press of keys 2 to 9, in typing order; it is returned by
   * reference and trimmed in step with backspace.
   */
  private final List<String> mInputCharsRegEx = new ArrayList<>();

  private ToneGenerator mToneGenerator;
  private String mRawInputNumber;

  // ///////////////////////////////////////////////////////////////////////////
  // KeyboardHandler global
  // ///////////////////////////////////////////////////////////////////////////

  private static class SingletonHolder {

    public static final KeyboardHandler INSTANCE = new KeyboardHandler();
  }

  /**
   * The holder idiom creates the instance on the first call, relying on class initialisation.
   */
  public static KeyboardHandler getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Call with true when the keypad appears and false when it hides; a failed creation is only
   * logged, and playTone then plays nothing.
   */
  public void onKeyboardVisibilityChanged(Activity activity, boolean isVisible) {
    if (isVisible) {
      // Initialize ToneGenerator.
      if (mToneGenerator == null) {
        try {
          mToneGenerator = new ToneGenerator(DTMF_STREAM, DTMF_VOLUME);
          activity.setVolumeControlStream(DTMF_STREAM);
        } catch (Throwable t) {
          Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(t));
        }
      }
    } else {
      // Release ToneGenerator.
      if (mToneGenerator != null) {
        try {
          mToneGenerator.release();
        } catch (Throwable t) {
          // Ignore.
        } finally {
          mToneGenerator = null;
          // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume keys go back
          // to their default stream.
          activity.setVolumeControlStream(Integer.MIN_VALUE);
        }
      }
    }
  }

  public int getKeysCount() {
    return DATA.length;
  }

  private boolean checkIndex(int index) {
    return index >= 0 && index < DATA.length;
  }

  public int getKeyViewResId(int index) {
    if (checkIndex(index)) {
      return (Integer) DATA[index][0];
    }
    return -1;
  }

  public String getKeyLabel(int index) {
    if (checkIndex(index)) {
      return (String) DATA[index][1];
    }
    return null;
  }

  public String getKeySubLabel(int index) {
    if (checkIndex(index)) {
      return (String) DATA[index][2];
    }
    return null;
  }

  public boolean hasLongClick(int index) {
    return checkIndex(index) && (Boolean) DATA[index][3];
  }

  public void reset() {
    mRawInputNumber = null;
    mInputCharsRegEx.clear();
  }

  public boolean hasInput() {
    return CommonUtils.isNotEmpty(mRawInputNumber);
  }

  public List<String> getInputCharsRegEx() {
    return mInputCharsRegEx;
  }

  public String getTextToDisplayForMatching() {
    // Discards prefix (if any) and strip out every non-dial helper chars.
    return (String) getTextToDisplay("", getFilteredInput(), false);
  }

  /**
   * Example: raw "*31#0612" filters to "0612", so the prefix is the first 8 - 4 = 4 chars, "*31#",
   * shown uncoloured ahead of the formatted number.
   */
  public CharSequence getTextToDisplay(boolean showHelpers) {
    String number = getFilteredInput();
    // Split prefix (eg "+" symbol) and number (if their values are different, otherwise prefix is
    // empty and number will contain the whole mRawInputNumber).
    String prefix = CommonUtils.equals(number, mRawInputNumber) ? "" : mRawInputNumber.substring(0, mRawInputNumber.length() - number.length());
    return getTextToDisplay(prefix, number, showHelpers);
  }

  /**
   * Starts from the plain prefix + number and formats only numbers that neither start with "5" nor
   * are special; any failure while formatting leaves that plain text as the result.
   */
  private CharSequence getTextToDisplay(String prefix, String number, boolean showHelpers) {
    CharSequence textToDisplay = prefix + (number == null ? "" : number);
    try {
      if (!hasURIPrefix(number) && !PhoneNumbersUtils.isSpecialNumber(number)) {
        if (PhoneNumbersUtils.isValidPhoneNumber(number, mCountryCode)) {
          String formattedNumber = PhoneNumbersUtils.getFormattedPhoneNumber(number, mCountryCode);
          textToDisplay = prefix + formattedNumber;
          if (showHelpers) {
            // With helpers, the part before the first space of the formatted number is drawn in
            // the lighter prefix colour and the rest in the number colour.
            int endIndex = formattedNumber.indexOf(" ");
            if (endIndex > 0) {
              textToDisplay = CommonUtils.getHtmlFormattedText(new FormatRule(prefix, false, false, HEX_COLOR_NUMBER), new FormatRule(formattedNumber.substring(0, endIndex), false, false, HEX_COLOR_PREFIX),
                  new FormatRule(formattedNumber.substring(endIndex), false, false, HEX_COLOR_NUMBER));
            }
          }
        } else if (CommonUtils.isNotEmpty(number)) {
          // Format input number as customer types it.
          String formattedNumber = PhoneNumbersUtils.getAsYouTypeFormattedNumber(number, mCountryCode);
          // Check if we already have "+" or "00" prefix.
          if (number.startsWith("+") || number.startsWith("00")) {
            textToDisplay = prefix + formattedNumber;
          } else {
            // Numbers typed without "+" or "00" are shown with the country's international prefix
            // ahead of them, separated by a space when that prefix is not empty.
            String countryCodeWithPrefix = PhoneNumbersUtils.getInternationalPrefix(mCountryCode);
            if (!CommonUtils.isEmpty(countryCodeWithPrefix)) {
              // Add new whitespace char before new text to format.
              formattedNumber = " " + formattedNumber;
            }
            textToDisplay = showHelpers ? CommonUtils.getHtmlFormattedText(new FormatRule(prefix, false, false, HEX_COLOR_NUMBER),
                new FormatRule(countryCodeWithPrefix, false, false, HEX_COLOR_PREFIX), new FormatRule(formattedNumber, false, false, HEX_COLOR_NUMBER)) : String
                .format("%s%s%s", prefix, countryCodeWithPrefix == null ? "" : countryCodeWithPrefix, formattedNumber == null ? "" : formattedNumber);
          }
        }
      }
    } catch (Throwable t) {
    }
    return textToDisplay;
  }

  private boolean hasCLIPrefix() {
    return CommonUtils.isNotEmpty(mRawInputNumber) && (mRawInputNumber.startsWith("#31#") || mRawInputNumber.startsWith("*31#"));
  }

  private boolean hasURIPrefix(String rawNumber) {
    // Landline "01234" starts with zero but is not a valid RentaRia URI.
    return CommonUtils.isNotEmpty(rawNumber) && rawNumber.startsWith("5");
  }

  /**
   * Returns "" while the input is only a CLI prefix (including a bare "#31#"), drops a complete
   * four-char prefix, and otherwise returns the raw input unchanged.
   */
  private String getFilteredInput() {
    if (isCursorOnCLIPrefix(mRawInputNumber)) {
      return "";
    }
    return hasCLIPrefix() ? mRawInputNumber.substring(4) : mRawInputNumber;
  }

  public boolean isDialEnabled() {
    String numberOrUri = getFilteredInput();
    return PhoneNumbersUtils.isFullUri(numberOrUri) || PhoneNumbersUtils.isSpecialNumber(numberOrUri) || PhoneNumbersUtils.isValidPhoneNumber(numberOrUri, mCountryCode);
  }

  public String getRawInputNumber() {
    return getFilteredInput();
  }

  public TypedNumber getNumberToDialAndCLIPref() {
    boolean hasCLIPrefix = hasCLIPrefix();
    String rawNumber = hasCLIPrefix ? mRawInputNumber.substring(4) : mRawInputNumber;
    // "#31#" forces the caller id off, "*31#" forces it on, and input without either prefix leaves
    // it automatic.
    CLIPref cliPref = hasCLIPrefix ? mRawInputNumber.startsWith("#31#") ? CLIPref.CLI_FORCED_OFF : CLIPref.CLI_FORCED_ON : CLIPref.CLI_AUTO;
    // Store E.164 phone number.
    String numberOrUri = PhoneNumbersUtils.isFullUri(rawNumber) ? rawNumber : PhoneNumbersUtils.getE164PhoneNumber(rawNumber, mCountryCode);
    return new TypedNumber(numberOrUri, cliPref);
  }

  /**
   * Policy 0 follows the system dial tone setting, defaulting to playing when it can't be read; 1
   * always plays, any other value never does. The view tag must hold the DATA row index.
   */
  public boolean onKeyPressed(View view) {
    switch (ApplicationConfig.getInstance().getKeypadTonesPolicy()) {
      case 0:
        // Follow the system dial pad tone setting.
        boolean togglable = true;
        try {
          togglable = Settings.System.getInt(Application.getInstance().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING) != 0;
        } catch (Throwable t) {
        }
        onKeyPressed(view, togglable);
        break;
      case 1:
        onKeyPressed(view, true);
        break;
      default:
        onKeyPressed(view, false);
        break;
    }
    return onClick(view.getId(), (Integer) view.getTag());
  }

  private void onKeyPressed(View view, boolean playTone) {
    if (playTone) {
      playTone(view.getId());
    }
  }

  private void playTone(int viewId) {
    try {
      int tone = getTone(viewId);
      // Play local tone.
      if (tone != -1 && mToneGenerator != null) {
        try {
          // Stopping first cuts short a tone still sounding from a quick earlier press.
          mToneGenerator.stopTone();
        } catch (Throwable t) {
          // Ignore.
        }
        mToneGenerator.startTone(tone, DTMF_DURATION_MS);
      }
    } catch (Throwable t) {
      Logger.loge(this, "playTone():%s", StackTraceUtil.printStackTrace(t));
    }
  }

  private boolean isCursorOnCLIPrefix(String rawDigitsTyped) {
    return CommonUtils.isNotEmpty(rawDigitsTyped) && PATTERN_CLI_PREFIX.matcher(rawDigitsTyped).matches();
  }

  /**
   * Returns whether the input changed, so a caller can skip refreshing the display on a rejected
   * key.
   */
  private boolean onClick(int viewId, int index) {
    boolean onCLIPrefix = isCursorOnCLIPrefix(mRawInputNumber);
    String candidate;
    switch (viewId) {
      // "#" and "*" are only accepted as the first char or to complete the CLI prefix.
      case R.id.v_key_hash:
      case R.id.v_key_star:
        if (CommonUtils.isEmpty(mRawInputNumber)) {
          mRawInputNumber = (String) DATA[index][1];
          return true;
        } else if (onCLIPrefix && viewId == R.id.v_key_hash && mRawInputNumber.length() == 3) {
          mRawInputNumber += (String) DATA[index][1];
          return true;
        }
        return false;
      case R.id.iv_backspace:
        // Remove last registered char from stored input.
        boolean removed = false;
        boolean removedLetterKey = false;
        if (CommonUtils.isNotEmpty(mRawInputNumber)) {
          char last = mRawInputNumber.charAt(mRawInputNumber.length() - 1);
          removedLetterKey = last >= '2' && last <= '9';
          mRawInputNumber = mRawInputNumber.substring(0, mRawInputNumber.length() - 1);
          removed = true;
        }
        // A class is popped only when a 2 to 9 digit was removed outside a CLI prefix, matching
        // the cases where one was pushed.
        if (onCLIPrefix || !removedLetterKey || mInputCharsRegEx.isEmpty()) {
          return removed;
        }
        // Remove last used RegEx char.
        mInputCharsRegEx.remove(mInputCharsRegEx.size() - 1);
        break;
      default:
        // Disallow inserting digits to incomplete CLI prefix.
        if (onCLIPrefix && mRawInputNumber.length() < 4) {
          candidate = mRawInputNumber + (String) DATA[index][1];
          if (isCursorOnCLIPrefix(candidate)) {
            mRawInputNumber = candidate;
            return true;
          }
          return false;
        }
        // Add clicked char to input.
        if (CommonUtils.isEmpty(mRawInputNumber)) {
          mRawInputNumber = (String) DATA[index][1];
        } else {
          mRawInputNumber += (String) DATA[index][1];
        }
        // Supports regular expression.
        if (viewId != R.id.v_key_one && viewId != R.id.v_key_zero) {
          mInputCharsRegEx.add((String) DATA[index][4]);
        }
        break;
    }
    return true;
  }

  public boolean onLongClick(View view) {
    return onLongClick(view.getId());
  }

  /**
   * Zero's long press inserts "+" only as the first char or right after a complete four-char CLI
   * prefix; backspace's long press clears all input and the letter classes.
   */
  private boolean onLongClick(int viewId) {
    String candidate;
    switch (viewId) {
      // Traduce long press event into "+" sign char insertion.
      case R.id.v_key_zero:
        // On empty input the "+" sign becomes the first char.
        if (CommonUtils.isEmpty(mRawInputNumber)) {
          mRawInputNumber = "+";
          return true;
        }
        // If cursor is right after a complete CLI prefix allows inserting the "+" sign.
        if (isCursorOnCLIPrefix(mRawInputNumber) && mRawInputNumber.length() == 4) {
          candidate = mRawInputNumber + "+";
          mRawInputNumber = candidate;
          return true;
        }
        return false;
      // Traduce long press event into input reset.
      case R.id.iv_backspace:
        boolean hadInput = hasInput();
        reset();
        return hadInput;
      default:
    }
    return false;
  }

  /**
   * Each digit replays its key through onClick, so prefix rules and letter classes apply as if
   * typed: "+39 06-1" becomes "+39061". A "+" counts only as the first char and any other char is
   * dropped; a failure, such as null text, is logged.
   */
  public void onPaste(String textToPaste) {
    try {
      char[] chars = textToPaste.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        switch (chars[i]) {
          case '+':
            if (i == 0) {
              onLongClick(R.id.v_key_zero);
            }
            break;
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            // '10' will be never add to the number. If user intentionally types it, you will
            // get '1' and '0'. This is OK.
            int index = Character.getNumericValue(chars[i]);
            // Character.getNumericValue gives 0 to 9 here, which is also the row of that digit's
            // key.
            onClick((Integer) DATA[index][0], index);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      Logger.loge(this, "onPaste():%s", StackTraceUtil.printStackTrace(t));
    }
  }

  public void saveLastDialedNumber() {
    // Stores the raw input, CLI prefix included, not the filtered number.
    ApplicationConfig.getInstance().setLastDialedNumber(mRawInputNumber);
  }

  public void restoreLastDialedNumber() {
    // Only the input is replaced; the letter classes are left as they were.
    mRawInputNumber = ApplicationConfig.getInstance().getLastDialedNumber();
  }

  /**
   * Returns -1 for any view that isn't a dial key, such as backspace, so playTone stays silent.
   */
  private int getTone(int viewId) {
    switch (viewId) {
      case R.id.v_key_one:
        return ToneGenerator.TONE_DTMF_1;
      case R.id.v_key_two:
        return ToneGenerator.TONE_DTMF_2;
      case R.id.v_key_three:
        return ToneGenerator.TONE_DTMF_3;
      case R.id.v_key_four:
        return ToneGenerator.TONE_DTMF_4;
      case R.id.v_key_five:
        return ToneGenerator.TONE_DTMF_5;
      case R.id.v_key_six:
        return ToneGenerator.TONE_DTMF_6;
      case R.id.v_key_seven:
        return ToneGenerator.TONE_DTMF_7;
      case R.id.v_key_eight:
        return ToneGenerator.TONE_DTMF_8;
      case R.id.v_key_nine:
        return ToneGenerator.TONE_DTMF_9;
      case R.id.v_key_zero:
        return ToneGenerator.TONE_DTMF_0;
      case R.id.v_key_star:
        return ToneGenerator.TONE_DTMF_S;
      case R.id.v_key_hash:
        return ToneGenerator.TONE_DTMF_P;
    }
    return -1;
  }
}
