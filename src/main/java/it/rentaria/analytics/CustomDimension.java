/*
 * Holds a custom dimension index and its string value, which the hit builders copy onto analytics
 * hits.
 */
package it.rentaria.analytics;

public class CustomDimension
{
	private int mIndex;
	private String mValue;

	@SuppressWarnings("unused")
	private CustomDimension()
	{
	}

	public CustomDimension(int index, String value)
	{
		mIndex = index;
		mValue = value;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public String getValue()
	{
		return mValue;
	}
}
