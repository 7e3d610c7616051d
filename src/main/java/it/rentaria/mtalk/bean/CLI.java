/*
 * The caller line identity used for calls: either anonymous, or a number kept both in E.164 and in
 * national or API form. Factories normalize input through parseE164Cli and e164ToNumber, and
 * fromStatus picks the active line from a status string. Equality and hashing both use toString,
 * so two CLIs match when their printed fields match.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.List;

public class CLI
{

  private String mNumber = null;
  private String mE164 = null;
  private boolean mIsAnonymous = false;
  private boolean mIsShown = true;



  public boolean isShown()
  {
    return mIsShown;
  }

  public boolean isAnonymous()
  {
    return mIsAnonymous;
  }

  public String getNumber()
  {
    return mNumber;
  }

  public String getNumberE164()
  {
    return mE164;
  }


  private CLI()
  {

  }

  public static CLI getAnonymous()
  {
    CLI ret = new CLI();
    ret.mIsAnonymous = true;
    return ret;
  }

  /**
   * An input that parseE164Cli rejects leaves both the number and the E.164 field null.
   */
  public static CLI fromAllowed(String e164)
  {
    CLI ret = new CLI();
    ret.mE164 = parseE164Cli(e164);
    ret.mNumber = e164ToNumber(ret.mE164);
    return ret;
  }

  public static CLI fromE164(String e164)
  {
    CLI ret = new CLI();

    ret.mE164 = e164;
    ret.mNumber = e164ToNumber(ret.mE164);

    return ret;
  }


  /**
   * Starts from anonymous. It returns a number only when the status, with spaces removed, parses,
   * appears in clis, and isActiveMsg is "1". mNumber then keeps the unspaced status rather than a
   * normalized form. Any exception, such as from a null status or null list, also yields
   * anonymous.
   */
  public static CLI fromStatus(List<CLI> clis, String status, String isActiveMsg)
  {
    String parsedCli;


    CLI outCli = CLI.getAnonymous();

    try
    {
      status = status.replace(" ", "");
      parsedCli = parseE164Cli(status);
      if (parsedCli != null)
      {
        CLI testCli = CLI.fromE164(parsedCli);
        // contains uses toString equality, so the derived national or API number and mIsShown must
        // match as well.
        if (clis.contains(testCli))
        {

          if (CommonUtils.equals(isActiveMsg, "1"))
          {
            outCli.mNumber = status;
            outCli.mE164 = parsedCli;
            outCli.mIsAnonymous = false;
            outCli.mIsShown = true;
          }
        }
      }
    }
    catch(Throwable e)
    {

    }

    return outCli;
  }



  /**
   * Returns null unless the input is non-empty and matches the digits pattern. Numbers starting
   * with + or 0 go through plain E.164 parsing, and all others go through the API-format parser.
   */
  private static String parseE164Cli(String number)
  {
    if (!CommonUtils.isEmpty(number) && PhoneNumbersUtils.isOnlyDigitsPattern(number))
    {
      if (number.startsWith("+") || number.startsWith("0"))
      {
        return PhoneNumbersUtils.getE164PhoneNumber(number, "IT");
      }
      else
      {
        return PhoneNumbersUtils.getE164PhoneNumberByApiFormat(number, "IT");
      }
    }
    else
    {
      return null;
    }
  }



  /**
   * +39 numbers become national format and others API format; empty input gives null.
   */
  private static String e164ToNumber(String e164)
  {
    if (CommonUtils.isEmpty(e164))
    {
      return null;
    }
    else
    {
      if (e164.startsWith("+39"))
      {
        return PhoneNumbersUtils.getPhoneNumberInNationalFormat(e164, "IT");
      }
      else
      {
        return PhoneNumbersUtils.getNumberInAPIFormat(e164, "IT");
      }
    }
  }




  @Override
  public String toString()
  {
    if (mIsAnonymous) {
      return String.format("{Anonymous}");
    }

    return String.format("{mNumber(%s),mE164(%s),mIsShown(%b)}", mNumber, mE164, mIsShown);
  }



  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }


  public String getDisplayName(boolean forceInsertPlus)
  {
    if (mIsAnonymous) {
      return Application.getInstance().getString(R.string.anonymous);
    }

    if (CommonUtils.isEmpty(mE164))
      return null;

    return PhoneNumbersUtils.displayE164(mE164, forceInsertPlus);
  }



  /**
   * Equality compares toString, so all anonymous CLIs are equal whatever their other
   * fields.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CLI))
    {
      return false;
    }
    else
    {
      return this.toString().equals(obj.toString());
    }
  }

}
