/*
 * Holds a message as a map from integer keys to Serializable values, filled from key/value pairs.
 * A value stored under KEY_BITMAP is not kept as a Bitmap. It is split into its config, width,
 * height and raw pixel bytes under private keys, and getParam rebuilds a new Bitmap from those
 * parts. Any other key stores and returns its value unchanged.
 */
package it.rentaria.commons.wearable;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import it.rentaria.commons.utils.BitmapUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * a message exchanged through a channel (Dictionary)<br />
 * put and get are not synchronized so is up to designer to manage the concurrency.
 */
public class Message implements Serializable
{
	private static final long		serialVersionUID					= 4594830350422718787L;

	public static final int			KEY_NOTIFICATION_CONTENT_TEXT		= 1;
	public static final int			KEY_NOTIFICATION_CONTENT_TITLE		= 2;
	public static final int			KEY_NOTIFICATION_ID					= 3;
	public static final int			KEY_BITMAP							= 4;
	
	public static final int			KEY_DISPLAY_NAME					= 9;
	public static final int			KEY_NOTIFICATION_INTENT_DATA		= 12;
	public static final int			KEY_NOTIFICATION_INTENT_EXTRA_CONVERSATION_ID		= 13;

	
	public static final String		PATH_START_INCOMING_CALL_ACTIVITY	= "start-incoming-call-activity";
	public static final String		PATH_DISMISS_INCOMING_CALL_ACTIVITY	= "dismiss-incoming-call-activity";
	public static final String		PATH_ANSWER							= "answer-mtalk-call";
	public static final String		PATH_HANGUP							= "hangup-mtalk-call";
	public static final String		PATH_CREATE_NOTIFICATION			= "create-notification";
	public static final String		PATH_CANCEL_NOTIFICATION			= "cancel-notification";
	public static final String 		PATH_NOTIFICATION_ACTION			= "notification-action";

	/**
	 * These private keys hold the parts of a flattened bitmap, so public key numbers must stay
	 * clear of 5 to 8, or a plain value would overwrite or be read as bitmap data.
	 */
	private static final int		KEY_BITMAP_CONFIG					= 5;
	private static final int		KEY_BITMAP_WIDTH					= 6;
	private static final int		KEY_BITMAP_HEIGHT					= 7;
	private static final int		KEY_BITMAP_DATA						= 8;

	/**
	 * setParam casts each plain value to Serializable, so a value that is not Serializable throws
	 * ClassCastException there instead of being stored.
	 */
	private HashMap<Integer, Serializable>	mDictionary = null;

	private Message()
	{
		mDictionary = null;
	}

	/**
	 * Each pair goes through setParam in array order, so a later pair with the same key replaces
	 * an earlier one. A null array gives an empty message.
	 */
	public Message(Pair<Integer, Object>[] vararg) throws Throwable
	{
		mDictionary = new HashMap<>();
		if (vararg != null)
		{
			for (Pair<Integer, Object> entry : vararg)
				setParam(entry.first, entry.second);
		}
	}

	/**
	 * Calls with a null key or null value are silently ignored. For KEY_BITMAP the value must be a
	 * Bitmap, or the cast throws.
	 */
	public void setParam(Integer key, Object value) throws Throwable
	{
		if (key != null && value != null)
		{
			switch (key)
			{
			case KEY_BITMAP:
			{
				Bitmap bitmap = (Bitmap) value;
				/* create a buffer */
				ByteBuffer bitmapByteBuffer = ByteBuffer.allocate(BitmapUtils.getBitmapSizeInBytes(bitmap));
				/* copy data into buffer */
				bitmap.copyPixelsToBuffer(bitmapByteBuffer);
				/* packet bitmap info into dictionary */
				mDictionary.put(KEY_BITMAP_CONFIG, 	 bitmap.getConfig());
				mDictionary.put(KEY_BITMAP_WIDTH, 	 bitmap.getWidth());
				mDictionary.put(KEY_BITMAP_HEIGHT, 	 bitmap.getHeight());
				// The buffer was sized with getBitmapSizeInBytes, so the stored array length
				// equals the pixel byte count that getParam later copies back.
				mDictionary.put(KEY_BITMAP_DATA, 	 bitmapByteBuffer.array());
			}
			break;
			default:
				mDictionary.put(key, (Serializable) value);
				break;
			}
		}
	}

	/**
	 * A null key, or KEY_BITMAP with no stored pixel data, returns null. Each KEY_BITMAP read
	 * builds a fresh Bitmap, while keys 5 to 8 return the raw stored parts.
	 */
	public Object getParam(Integer key) throws Throwable
	{
		if (key != null)
		{
			if (key.intValue() != KEY_BITMAP)
				return mDictionary.get(key);
			else
			{
				/* get data */
				byte[] dataArray = (byte[]) mDictionary.get(KEY_BITMAP_DATA);
				if (dataArray != null)
				{
					// Width, height and config come back exactly as stored, so the new bitmap has
					// the same byte layout the pixels were copied from.
					Bitmap bitmap = Bitmap.createBitmap(
							(Integer)mDictionary.get(KEY_BITMAP_WIDTH),
							(Integer)mDictionary.get(KEY_BITMAP_HEIGHT),
							(Bitmap.Config)mDictionary.get(KEY_BITMAP_CONFIG));
					bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(dataArray));
					return bitmap;
				}
			}
		}
		return null;
	}
}
