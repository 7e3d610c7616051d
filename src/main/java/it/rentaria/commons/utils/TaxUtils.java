/*
 * Checks two kinds of code strings by shape and by a control character. validateTaxCodeSafe
 * matches a 16-character layout of letters and digits. It then sums per-character weights from two
 * lookup tables, one for indexes 0, 2 to 14 and one for 1, 3 to 13, and compares the letter that
 * TAX_CODE_CIN_ARRAY gives for the sum modulo 26 with the last character. validateVatCodeSafe
 * matches 11 digits and recomputes the final digit from the first ten, using alternating plain and
 * doubled digits. The lookup tables are built once when the class loads.
 */
package it.rentaria.commons.utils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class TaxUtils
{
    /**
     * Subtracting 9 from a doubled digit above 9 gives the sum of its decimal digits: 14 becomes
     * 5, 18 becomes 9.
     */
    private static final int LIMIT = 9;
    
    /**
     * 6 letters, 2 digits, 1 letter, 2 digits, 1 letter, 3 digits, 1 letter: exactly 16
     * characters, with letters in either case.
     */
    private static final Pattern PATTERN_TAX_CODE = Pattern.compile("^[a-z]{6}\\d{2}[a-z]\\d{2}[a-z]\\d{3}[a-z]$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Exactly 11 ASCII digits.
     */
    private static final Pattern PATTERN_VAT_CODE = Pattern.compile("^\\d{11}$");
    
    /**
     * Used for indexes 1, 3, ..., 13, the even positions when counting from 1; digits and letters
     * map to values from 0 to 25.
     */
    private static final Map<Character, Integer> MAP_TAX_CODE_EVEN_CHARS = buildTaxCodeEvenCharsMap();
    
    /**
     * Used for indexes 0, 2, ..., 14, the odd positions when counting from 1; its values come from
     * a fixed table rather than from character order.
     */
    private static final Map<Character, Integer> MAP_TAX_CODE_ODD_CHARS = buildTaxCodeOddCharsMap();
    
    /**
     * Indexes 0 to 25 map to 'A' to 'Z', so a sum modulo 26 picks the expected last character.
     */
    private static final char[] TAX_CODE_CIN_ARRAY = buildTaxCodeCINArray();
    
    static boolean validateTaxCodeSafe(@NonNull String theString)
    {
        if(!PATTERN_TAX_CODE.matcher(theString).matches())
        {
            return false;
        }
        else
        {
            // OK, it's a tax code type, check the control code
            Character theCharacter = ' ';
            // The pattern guarantees 16 characters, so the loop never reads past the string; index
            // 15 holds the control letter.
            Character[] theCharacteters = new Character[16];
            for(int i = 0; i < theCharacteters.length; i++)
            {
                theCharacter = theString.charAt(i);
                theCharacteters[i] = theCharacter;
            }
            
            // First compute sum of odd-position chars
            int a1, a2, a3, a4, a5, a6, a7, a8;
            a1 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[0]);
            a2 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[2]);
            a3 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[4]);
            a4 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[6]);
            a5 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[8]);
            a6 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[10]);
            a7 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[12]);
            a8 = MAP_TAX_CODE_ODD_CHARS.get(theCharacteters[14]);
            int sumA = sum(a1, a2, a3, a4, a5, a6, a7, a8);
            
            
            // Now compute sum of even-position chars
            int b1, b2, b3, b4, b5, b6, b7;
            b1 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[1]);
            b2 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[3]);
            b3 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[5]);
            b4 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[7]);
            b5 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[9]);
            b6 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[11]);
            b7 = MAP_TAX_CODE_EVEN_CHARS.get(theCharacteters[13]);
            int sumB = sum(b1, b2, b3, b4, b5, b6, b7);
            
            // Compute the control code
            int controlCode = (sumA + sumB) % 26;
            
            // Get the control code from the last digit
            Character userControlCode = theCharacteters[15];
            
            // Finally compare internal control code with user control code
            return TAX_CODE_CIN_ARRAY[controlCode] == userControlCode;
        }
    }
    
    static boolean validateVatCodeSafe(@NonNull String theString)
    {
  
      if (!PATTERN_VAT_CODE.matcher(theString).matches())
      {
          return false;
      }
      else
      {
          try
          {
              // The pattern guarantees 11 ASCII digits, so each parseInt receives one digit from 0
              // to 9.
              int[] vatChars = new int[11];
          
              // Get the vat digits
              for(int i = 0; i < vatChars.length; i++)
                  vatChars[i] = Integer.parseInt(Character.toString(theString.charAt(i)));
              
              // Sum the digits at even indexes of the first 10
              int a1, a2, a3, a4, a5;
              a1 = vatChars[0];
              a2 = vatChars[2];
              a3 = vatChars[4];
              a4 = vatChars[6];
              a5 = vatChars[8];
              int sum_a = sum(a1, a2, a3, a4, a5);
  
  
              // Sum the doubled digits at odd indexes of the first 10
              int b1, b2, b3, b4, b5;
              // Example: digit 7 doubles to 14 and is reduced to 5; digit 3 doubles to 6 and stays
              // 6.
              b1 = doubleAndLimit(vatChars[1]);
              b2 = doubleAndLimit(vatChars[3]);
              b3 = doubleAndLimit(vatChars[5]);
              b4 = doubleAndLimit(vatChars[7]);
              b5 = doubleAndLimit(vatChars[9]);
              int sum_b = sum(b1, b2, b3, b4, b5);
  
              // Compute the control digit
              int sum_total = sum_a + sum_b;
              // Example: a total of 37 gives 7, then 10 - 7 = 3, so the last digit must be 3; a
              // total of 30 gives 0, then 10, which % 10 turns back into 0.
              int controlDigit1 = sum_total % 10;
              int controlDigit2 = 10 - controlDigit1;
              int controlDigit3 = controlDigit2 % 10;  // 10 becomes 0
  
              // Compare validators control digit
              return vatChars[10] == controlDigit3;
          }
          catch (Throwable pThrowable) { }

          return true;
      }
    }
    
    private static int doubleAndLimit(int i)
    {
        i *=2;
        // The input is a single digit, so the doubled value is 0 to 18 and the result stays within
        // 0 to 9.
        return i > LIMIT ? i - LIMIT  : i;
    }
    
    /**
     * Plain sum of its arguments; at most 8 values of at most 25 are passed, so it cannot
     * overflow.
     */
    private static int sum(int... i)
    {
        int sum = 0;
        for (int t : i)
            sum += t;
        
        return sum;
    }
    
    /**
     * Digits 0 to 9 get the same weights as letters A to J, while K to Z carry their own values;
     * each of the 36 keys appears once.
     */
    private static Map<Character, Integer> buildTaxCodeOddCharsMap()
    {
        Map<Character, Integer> theMap = new HashMap<>();
        theMap.put('0', 1);
        theMap.put('1', 0);
        theMap.put('2', 5);
        theMap.put('3', 7);
        theMap.put('4', 9);
        theMap.put('5', 13);
        theMap.put('6', 15);
        theMap.put('7', 17);
        theMap.put('8', 19);
        theMap.put('9', 21);
        theMap.put('A', 1);
        theMap.put('B', 0);
        theMap.put('C', 5);
        theMap.put('D', 7);
        theMap.put('E', 9);
        theMap.put('F', 13);
        theMap.put('G', 15);
        theMap.put('H', 17);
        theMap.put('I', 19);
        theMap.put('J', 21);
        theMap.put('K', 2);
        theMap.put('L', 4);
        theMap.put('M', 18);
        theMap.put('N', 20);
        theMap.put('O', 11);
        theMap.put('P', 3);
        theMap.put('Q', 6);
        theMap.put('R', 8);
        theMap.put('S', 12);
        theMap.put('T', 14);
        theMap.put('U', 16);
        theMap.put('V', 10);
        theMap.put('W', 22);
        theMap.put('X', 25);
        theMap.put('Y', 24);
        theMap.put('Z', 23);
        
        return theMap;
    }
    
    /**
     * Digits map to their own value and letters to their alphabet index, so '7' and 'H' both give
     * 7.
     */
    private static Map<Character, Integer> buildTaxCodeEvenCharsMap()
    {
        Map<Character, Integer> theMap = new HashMap<>();
        theMap.put('0', 0);
        theMap.put('1', 1);
        theMap.put('2', 2);
        theMap.put('3', 3);
        theMap.put('4', 4);
        theMap.put('5', 5);
        theMap.put('6', 6);
        theMap.put('7', 7);
        theMap.put('8', 8);
        theMap.put('9', 9);
        theMap.put('A', 0);
        theMap.put('B', 1);
        theMap.put('C', 2);
        theMap.put('D', 3);
        theMap.put('E', 4);
        theMap.put('F', 5);
        theMap.put('G', 6);
        theMap.put('H', 7);
        theMap.put('I', 8);
        theMap.put('J', 9);
        theMap.put('K', 10);
        theMap.put('L', 11);
        theMap.put('M', 12);
        theMap.put('N', 13);
        theMap.put('O', 14);
        theMap.put('P', 15);
        theMap.put('Q', 16);
        theMap.put('R', 17);
        theMap.put('S', 18);
        theMap.put('T', 19);
        theMap.put('U', 20);
        theMap.put('V', 21);
        theMap.put('W', 22);
        theMap.put('X', 23);
        theMap.put('Y', 24);
        theMap.put('Z', 25);
        
        return theMap;
    }
    
    private static char[] buildTaxCodeCINArray()
    {
        // Sized 26 to cover every possible result of a modulo 26.
        final char[] theTaxCodeCINArray = new char[26];
        theTaxCodeCINArray[0] = 'A';
        theTaxCodeCINArray[1] = 'B';
        theTaxCodeCINArray[2] = 'C';
        theTaxCodeCINArray[3] = 'D';
        theTaxCodeCINArray[4] = 'E';
        theTaxCodeCINArray[5] = 'F';
        theTaxCodeCINArray[6] = 'G';
        theTaxCodeCINArray[7] = 'H';
        theTaxCodeCINArray[8] = 'I';
        theTaxCodeCINArray[9] = 'J';
        theTaxCodeCINArray[10] = 'K';
        theTaxCodeCINArray[11] = 'L';
        theTaxCodeCINArray[12] = 'M';
        theTaxCodeCINArray[13] = 'N';
        theTaxCodeCINArray[14] = 'O';
        theTaxCodeCINArray[15] = 'P';
        theTaxCodeCINArray[16] = 'Q';
        theTaxCodeCINArray[17] = 'R';
        theTaxCodeCINArray[18] = 'S';
        theTaxCodeCINArray[19] = 'T';
        theTaxCodeCINArray[20] = 'U';
        theTaxCodeCINArray[21] = 'V';
        theTaxCodeCINArray[22] = 'W';
        theTaxCodeCINArray[23] = 'X';
        theTaxCodeCINArray[24] = 'Y';
        theTaxCodeCINArray[25] = 'Z';
        
        return theTaxCodeCINArray;
    }
}
