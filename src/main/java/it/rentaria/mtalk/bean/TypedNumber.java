package it.rentaria.mtalk.bean;

import it.rentaria.mtalk.iptelephony.CLIPref;

/**
 * Container of a number and its CLI preference
 * 
 *
 */
public class TypedNumber {

	private final CLIPref mCliPref;
	private final String mNumber;

	/**
	 * Both values are stored as given, never checked for null, and cannot change afterwards.
	 */
	public TypedNumber(String number, CLIPref cliPref) {
		mNumber = number;
		mCliPref = cliPref;
	}

	/**
	 * Related number
	 * 
	 * @return
	 */
	public String getNumber() {
		return mNumber;
	}

	/**
	 * Related CLI preference
	 * 
	 * @return
	 */
	public CLIPref getCLIPref() {
		return mCliPref;
	}

}
