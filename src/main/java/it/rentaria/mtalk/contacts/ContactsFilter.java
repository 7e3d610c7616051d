/*
 * Decides whether a contact passes the current contacts search and records which parts of its
 * number or display name matched, for highlighting. A filter is built either from the phone-keypad
 * state held by KeyboardHandler or from typed text. Each factory sets the mode and emptiness
 * flags, then setPatterns compiles the regexes that matches later applies to each ContactDetail.
 * In keypad mode a contact matches when its formatted number starts with the typed prefix, when
 * the typed digits appear after its first space, or when its display name spells the key sequence.
 * In text mode the first search word must start a word of the name and each later word must start
 * the very next word. The nested DisplayNameMatcher turns a name into ordered (matched, text)
 * pieces, which matches hands back to the contact.
 */
package it.rentaria.mtalk.contacts;

import android.text.Editable;
import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.bean.KeyboardHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsFilter
{
	private static final String	ZERO_OR_ONE_APOSTROPHE_PATTERN		= "'?";
	/**
	 * Single-word form: the quoted token must begin the name or follow a whitespace character.
	 * When the whitespace alternative matches, the match span includes that space.
	 */
	private static final String	SIMPLE_DISPLAY_NAME_REGEX_FORMAT	= "(^%s|\\s%s)";
	/**
	 * Appended for each further token: the rest of the previous word, one whitespace character,
	 * then the token. Later tokens must therefore start the immediately following word.
	 */
	private static final String	EXTENDED_DISPLAY_NAME_REGEX_FORMAT	= "\\S*\\s%s";
	private static final String	ANY_CHARS_AND_WHITESPACE_PATTERN	= ".*\\s";
	private static final String	STRING_START_TOKEN					= "^";
	/**
	 * Placed between typed digits so that separators such as spaces or dashes in a stored number
	 * are skipped, while the digits themselves stay in order.
	 */
	private static final String	SOME_NON_DIGITS_PATTERN				= "\\D*";
	private static final String	EMPTY_STRING_TOKEN					= "";
	private static final String	WHITESPACE_TOKEN					= "\\s";
	private static final String	WHITESPACE							= " ";

	private boolean				mIsPhoneKeyboardFilter;
	private boolean				mHasSections;
	/**
	 * Formatted keypad text compared as a number prefix. It is null in text mode, and it is also
	 * set to null when the raw keypad number is blank.
	 */
	private String				mFormattedNumberPattern;
	private String				mTextInput;
	private Pattern				mRawNumberPattern;
	/**
	 * One pattern per suffix of the key sequence, where index i covers keys i onward. Filled only
	 * in keypad mode, and left empty when the formatted text contains a 1.
	 */
	private final List<Pattern>	mKeyboarDisplayNamePatterns	= new ArrayList<Pattern>();
	/**
	 * Regex-quoted search words, filled only in text mode.
	 */
	private final List<String>	mNormalizedSearch			= new ArrayList<String>();
	/**
	 * True when there is nothing to filter on. In that case matches accepts every contact and no
	 * patterns are built.
	 */
	private boolean				mIsEmpty					= false;

	private static class DisplayNameMatcher
	{
		private boolean									mIsPhoneKeyboardSearching;
		private String									mTargetString;
		private List<Pair<Boolean, String>>			mDisplayNameMatchingResult				= new ArrayList<Pair<Boolean, String>>();
		private List<Pattern>							mKeyboardDisplayNamePatterns;
		private List<String>							mNormalizedSearch;

		/**
		 * Uses a fresh matcher for a single display name and returns its pieces. An empty list
		 * means no match, and matches then returns false.
		 */
		private static List<Pair<Boolean, String>> checkMatch(List<Pattern> patterns, List<String> normalizedSearch, String targetDisplayName, boolean search) throws Throwable
		{
			DisplayNameMatcher matcher = new DisplayNameMatcher();
			matcher.mKeyboardDisplayNamePatterns = patterns;
			matcher.mNormalizedSearch = normalizedSearch;
			matcher.mTargetString = targetDisplayName;
			matcher.mIsPhoneKeyboardSearching = search;
			matcher.doMatch();
			return matcher.mDisplayNameMatchingResult;
		}

		/**
		 * Leaves the result empty when the name is blank or the active mode has no patterns or
		 * words.
		 */
		private void doMatch() throws Throwable
		{
			if (CommonUtils.isEmpty(mTargetString))
				return;

			if ( mIsPhoneKeyboardSearching)
			{
				if (mKeyboardDisplayNamePatterns.isEmpty())
					return;
			}
			else if ( mNormalizedSearch.isEmpty() )
				return;

			if ( mIsPhoneKeyboardSearching )
				splitPhoneKeyboardMatch(mTargetString,0);
			else
				splitDisplayNameMatch();
		}

		/**
		 * Consumes the name one key at a time. Pattern index is matched against what is left of
		 * the name, and only the start of that match is used to locate the current key; the rest
		 * is passed to the next pattern. Pattern 0 contains every key, so it only matches when the
		 * whole sequence fits; a miss there records nothing, while a later miss is only logged.
		 * Example with keys matching m and a on "Mary Ann": "M" matches at 0, pattern 1 finds "a"
		 * at the start of "ary Ann", and "ry Ann" is added as unmatched, giving (true,"Ma") and
		 * (false,"ry Ann").
		 */
		private void splitPhoneKeyboardMatch(String residualInput,int index) throws Throwable
		{
			if ( index < mKeyboardDisplayNamePatterns.size() )
			{
				Pattern pattern = mKeyboardDisplayNamePatterns.get(index);
				Matcher matcher = pattern.matcher(residualInput);
				if ( matcher.find() )
				{
					int changePosition = matcher.start();
					// With no MULTILINE flag, the ^ alternative can only match at 0. A start above
					// 0 therefore means the match began on the whitespace before the key, and that
					// whitespace plus everything before it becomes an unmatched piece.
					if ( changePosition > 0 )
					{
						// skip the whitespace preceding the matching character
						changePosition++;
						addKeyboardMatchResult(residualInput.substring(0,changePosition),false);
					}

					int matchingSubstringEnd = changePosition + 1;
					// At position 0 the match may begin with the optional apostrophe or with a
					// space. In that case the key is the second character, and both characters are
					// marked as matched.
					if( residualInput.charAt(changePosition) == '\'' || residualInput.charAt(changePosition) == ' ' )
					{
						matchingSubstringEnd = changePosition + 2;
						addKeyboardMatchResult(residualInput.substring(0,matchingSubstringEnd),true);
					}
					else if ( matchingSubstringEnd < residualInput.length() && residualInput.charAt(matchingSubstringEnd) == '\'' )
					{
						// An apostrophe right after the key is absorbed into the matched piece, so
						// the next pattern starts on the following letter.
						matchingSubstringEnd++;
						addKeyboardMatchResult(residualInput.substring(changePosition,matchingSubstringEnd),true);
					}
					else
						addKeyboardMatchResult(residualInput.substring(changePosition,matchingSubstringEnd),true);

					// Recursion continues only while characters remain. When the last key consumes
					// the final character, no trailing unmatched piece is added.
					if ( matchingSubstringEnd < residualInput.length() )
						splitPhoneKeyboardMatch(residualInput.substring(matchingSubstringEnd),index + 1);
				}
				else if ( index != 0 )
					Logger.loge(this,"splitPhoneKeyboardMatch():unexpected condition non match with residualInput(%s),pattern(%s)",residualInput,pattern);
			}
			else
				addKeyboardMatchResult(residualInput,false);
		}

		/**
		 * Merges the new piece into the previous one when both have the same flag, so the list
		 * alternates between matched and unmatched text. For example, (true,"M") followed by
		 * (true,"a") becomes (true,"Ma").
		 */
		private void addKeyboardMatchResult(String substring,boolean isMatching) throws Throwable
		{
			if ( ! mDisplayNameMatchingResult.isEmpty() )
			{
				int       size = mDisplayNameMatchingResult.size();
				Pair<Boolean, String> lastMatchingResult = mDisplayNameMatchingResult.get(size - 1);
				Boolean lastIsMatching = lastMatchingResult.first;
				if  ( lastIsMatching == isMatching )
				{
					String lastSubstring = lastMatchingResult.second;
					mDisplayNameMatchingResult.remove(size - 1);
					mDisplayNameMatchingResult.add( new Pair<Boolean,String>(isMatching,String.format("%s%s", lastSubstring,substring)) );
				}
				else
					mDisplayNameMatchingResult.add( new Pair<Boolean,String>(isMatching,substring) );
			}
			else
				mDisplayNameMatchingResult.add( new Pair<Boolean,String>(isMatching,substring) );
		}

		/**
		 * Finds the first span where all search words match in sequence, then re-matches each word
		 * inside that span to separate matched words from the unmatched rest of each word. For "jo
		 * sm" on "John Smith" the span is "John Sm". Word one gives (true,"Jo") and leaves "hn
		 * Sm"; word two finds " Sm" at 2, adding (false,"hn") and (true," Sm"); the tail then adds
		 * (false,"ith"). A name without a match leaves the result empty.
		 */
		private void splitDisplayNameMatch()
		{
			String regExp = buildPattern(mNormalizedSearch);
			Pattern pattern = Pattern.compile(regExp,Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(mTargetString);
			if ( matcher.find() )
			{
				int      start = matcher.start();
				int        end = matcher.end();
				if ( start > 0 )
					mDisplayNameMatchingResult.add( new Pair<Boolean,String>(false, mTargetString.substring(0,start ) ));
				// A single word needs no re-split: the span itself is the matched piece, including
				// a leading space when it matched after whitespace.
				if (mNormalizedSearch.size() == 1)
					mDisplayNameMatchingResult.add(new Pair<Boolean, String>(true, mTargetString.substring(start, end)));
				else
				{
					String subMatchingStr = mTargetString.substring(start, end);
					for ( int index = 0; index < mNormalizedSearch.size(); index++ )
					{
						String  regx = buildPattern(mNormalizedSearch.get(index));
						Pattern  pt = Pattern.compile(regx,Pattern.CASE_INSENSITIVE);
						Matcher   m = pt.matcher(subMatchingStr);
						if (m.find() )
						{
							int strt = m.start();
							int ed   = m.end();
							if ( strt > 0 )
								mDisplayNameMatchingResult.add(new Pair<Boolean, String>(false, subMatchingStr.substring(0, strt)));
							mDisplayNameMatchingResult.add( new Pair<Boolean,String>(true, subMatchingStr.substring(strt,ed)));
							// Each word is searched only after the previous word's match, which
							// keeps the pieces in name order.
							subMatchingStr = subMatchingStr.substring(ed);
						}
						else
							Logger.loge(null,"ContactsFilter UNEXPECTED substring NO MATCH");
					}
				}
				// Any text after the span is added as an unmatched piece.
				if (end < mTargetString.length())
					mDisplayNameMatchingResult.add(new Pair<Boolean, String>(false, mTargetString.substring(end)));
			}
		}

		/**
		 * Splits on spaces and quotes each word with Pattern.quote, so characters such as dots or
		 * brackets match literally. StringTokenizer skips runs of spaces, so no empty words are
		 * produced; "a.b  c" gives two quoted words, a.b and c.
		 */
		private static List<String> splitAndNormalizeSearch( String search ) throws Throwable
		{
			List<String> normalized = new ArrayList<String>();
			if ( search.contains(WHITESPACE) )
			{
				StringTokenizer st = new StringTokenizer(search,WHITESPACE);
				while ( st.hasMoreTokens() )
					normalized.add(Pattern.quote(st.nextToken()));
			}
			else
				normalized.add(Pattern.quote(search));
			return normalized;
		}

		private static String buildPattern(String regExp)
		{
			return String.format(SIMPLE_DISPLAY_NAME_REGEX_FORMAT,regExp,regExp);
		}

		/**
		 * Needs at least one word. The first word uses the simple form, and each later word
		 * appends the extended form in order.
		 */
		private static String buildPattern(List<String> matches)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(buildPattern(matches.get(0)));
			for ( int i = 1; i < matches.size(); i++ )
				sb.append(String.format(EXTENDED_DISPLAY_NAME_REGEX_FORMAT,matches.get(i)));
			return sb.toString();
		}
	}

	/**
	 * A section header title paired with the index of its first contact. Ordering compares titles
	 * only, using String.compareTo.
	 */
	public static class SectionInfo implements Comparable
	{
		private String	mTitle;
		private int     mFirstItemIndex;

		private SectionInfo()
		{
			super();
		}

		public SectionInfo(String title,int itemIndex)
		{
			super();
			mTitle = title;
			mFirstItemIndex = itemIndex;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public int getFirstItemIndex()
		{
			return mFirstItemIndex;
		}

		@Override
		public int compareTo( Object another )
		{
			SectionInfo target = (SectionInfo)another;
			return mTitle.compareTo(target.mTitle);
		}

		@Override
		public String toString()
		{
			return mTitle;
		}
	}

	private ContactsFilter()
	{
		super();
	}

	/**
	 * Reads the current keypad state. A blank formatted text or a lone "+" makes the filter empty,
	 * and keypad filters never produce sections.
	 */
	public static ContactsFilter	fromPhoneKeyboardInput() throws Throwable
	{
		KeyboardHandler kh = KeyboardHandler.getInstance();
		ContactsFilter cf = new ContactsFilter();
		cf.mTextInput = null;
		cf.mFormattedNumberPattern = kh.getTextToDisplayForMatching();
		cf.mIsEmpty = CommonUtils.isEmpty(cf.mFormattedNumberPattern) || cf.mFormattedNumberPattern.equals("+");
		cf.mIsPhoneKeyboardFilter = true;
		cf.mHasSections = false;
		cf.setPatterns();
		return cf;
	}

	/**
	 * Trims the typed text. Only an empty input enables sections, so headers appear only when
	 * nothing has been typed.
	 */
	public static ContactsFilter fromTextInput(Editable s) throws Throwable
	{
		ContactsFilter cf = new ContactsFilter();
		cf.mFormattedNumberPattern = null;
		cf.mIsEmpty = CommonUtils.isEmpty(s);
		cf.mTextInput = cf.mIsEmpty ? null : s.toString().trim();
		cf.mIsPhoneKeyboardFilter = false;
		cf.mHasSections = cf.mIsEmpty;
		cf.setPatterns();
		return cf;
	}

	@Override
	public String toString()
	{
		return String.format("{mIsPhoneKeyboardFilter(%b),mHasSections(%b),mFormattedNumberPattern(%s),mTextInput(%s),mRawNumberPattern(%s),mKeyboarDisplayNamePatterns(%d),mNormalizedSearch(%d)}",
							 (Object[])new Object[] { mIsPhoneKeyboardFilter, mHasSections, mFormattedNumberPattern, mTextInput,
													  mRawNumberPattern, mKeyboarDisplayNamePatterns.size(), mNormalizedSearch.size() });
	}

	/**
	 * Filters are equal when mode, emptiness, section flag, formatted keypad text and trimmed text
	 * agree. Compiled patterns and search words are not compared.
	 */
	@Override
	public boolean equals(Object object)
	{
		if ( !(object instanceof ContactsFilter) )
			return false;
		ContactsFilter other = (ContactsFilter)object;
		boolean match = isEmpty() == other.isEmpty() && this.mHasSections == other.mHasSections;
		return match && this.mIsPhoneKeyboardFilter == other.mIsPhoneKeyboardFilter &&
			   CommonUtils.equals(this.mFormattedNumberPattern, other.mFormattedNumberPattern) &&
			   CommonUtils.equals(this.mTextInput, other.mTextInput);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same five values that equals compares.
		return Arrays.hashCode(new Object[] { isEmpty(), mHasSections, mIsPhoneKeyboardFilter, mFormattedNumberPattern, mTextInput });
	}

	public boolean isPhoneKeyboardFilter()
	{
		return mIsPhoneKeyboardFilter;
	}

	public boolean	isEmpty()
	{
		return mIsEmpty;
	}

	public boolean	hasSections()
	{
		return mHasSections;
	}

	/**
	 * Empty filters build nothing and leave both pattern lists empty.
	 */
	private void setPatterns() throws Throwable
	{
		if ( mIsEmpty )
			return;

		if ( mIsPhoneKeyboardFilter )
			setPhoneKeypadPatterns();
		else
		{
			List<String> searchStrings = DisplayNameMatcher.splitAndNormalizeSearch(mTextInput.trim());
			mNormalizedSearch.addAll(searchStrings);
		}
	}

	/**
	 * Compiles the digit pattern from the raw keypad number after dropping a leading plus. For
	 * example, "+3912" becomes 3, 9, 1 and 2 joined by non-digit runs, which matches "39 12" or
	 * "39-12". Unless the formatted text contains a 1 or there are no key classes, it then builds
	 * one name pattern per suffix of the key regex list.
	 */
	private void setPhoneKeypadPatterns() throws Throwable
	{
		KeyboardHandler kh = KeyboardHandler.getInstance();
		StringBuilder sb = new StringBuilder();
		String inputNumber = kh.getRawInputNumber();
		if (CommonUtils.isEmpty(inputNumber))
		{
			// A blank raw number leaves no patterns at all, and matches then skips the number
			// checks.
			mFormattedNumberPattern = null;
			return;
		}

		if (inputNumber.startsWith("+"))
			inputNumber = inputNumber.substring(1);
		sb.append(inputNumber.substring(0, 1));
		for (String remainingInput = inputNumber.substring(1);
				CommonUtils.isNotEmpty(remainingInput); remainingInput = remainingInput.substring(1))
			sb.append(String.format("%s%s", SOME_NON_DIGITS_PATTERN, remainingInput.substring(0, 1)));

		mRawNumberPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		List<String> keyboardChars = kh.getInputCharsRegEx();
		if (!mFormattedNumberPattern.contains("1") && !keyboardChars.isEmpty())
			for (int i = 0; i < keyboardChars.size(); i++)
			{
				sb = new StringBuilder();
				for (int j = i; j < keyboardChars.size(); j++)
				{
					// For the first key of a suffix, the region is that key at the string start
					// (optionally after an apostrophe) or after a whitespace character. Each later
					// key comes either right after the previous one (optionally after an
					// apostrophe) or after any text ending in whitespace. With keys K1 and K2, the
					// suffix from 0 is (^'?K1|\sK1)('?K2|.*\sK2).
					String region = String.format("(%s%s%s|%s%s)", new Object[] {
											  (j == i ? STRING_START_TOKEN : EMPTY_STRING_TOKEN),
											  ZERO_OR_ONE_APOSTROPHE_PATTERN,
											  keyboardChars.get(j),
											  (j == i ? WHITESPACE_TOKEN : ANY_CHARS_AND_WHITESPACE_PATTERN),
											  keyboardChars.get(j) });
					sb.append(region);
				}

				String regex = sb.toString();
				if ( CommonUtils.isNotEmpty(regex) )
				{
					Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					mKeyboarDisplayNamePatterns.add(pattern);
				}
			}
	}

	/**
	 * Empty filters accept every contact. In keypad mode the number checks run first and report
	 * the highlighted range to the contact; if they fail, or in text mode, the display name is
	 * tried. Any exception makes the contact a non-match and is logged only in developer mode.
	 */
	public boolean matches(ContactDetail cd)
	{
		try
		{
			if (mIsEmpty)
				return true;
			if ( mIsPhoneKeyboardFilter && mFormattedNumberPattern != null)
			{
				String mFormattedNumber = cd.getFormattedNumber();
				// A formatted number that starts with the typed formatted text is highlighted over
				// that prefix.
				if ( mFormattedNumber.indexOf(mFormattedNumberPattern) == 0 )
				{
					cd.onNumberFilterMatching(0,mFormattedNumberPattern.length());
					return true;
				}

				boolean skipFormattedNumber = false;
				// Digits are searched only in numbers with a space after their first character,
				// and only from that space on; the offsets are then shifted back to the full
				// number. For "+39 347 123" with 347 typed, the search runs on " 347 123", finds
				// 1..4, and reports 4..7.
				int whiteSpaceIndex = mFormattedNumber.indexOf(WHITESPACE);
				if ( whiteSpaceIndex > 0 ) {
					mFormattedNumber = mFormattedNumber.substring(whiteSpaceIndex);
					skipFormattedNumber = true;
				}

				if (skipFormattedNumber)
				{
					Matcher matcher = mRawNumberPattern.matcher(mFormattedNumber);
					if (matcher.find())
					{
						int start = matcher.start() + whiteSpaceIndex;
						int   end = matcher.end()   + whiteSpaceIndex;
						cd.onNumberFilterMatching(start, end);
						return true;
					}
				}
			}

			List<Pair<Boolean, String>> matchingResult = DisplayNameMatcher.checkMatch(mKeyboarDisplayNamePatterns, mNormalizedSearch, cd.getDisplayName(), mIsPhoneKeyboardFilter);
			if (!matchingResult.isEmpty())
			{
				cd.onDisplayNameMatching(matchingResult);
				return true;
			}
		}
		catch (Throwable e)
		{
			if ( Application.getInstance().isDeveloperMode() )
				Logger.loge(this,"matches(%s):%s", cd, StackTraceUtil.printStackTrace(e));
		}
		return false;
	}

	public static interface ContactsFilterSource
	{

		ContactsFilter getContactsFilter();
	}

}
