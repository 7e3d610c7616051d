/*
 * Converts Serializable objects to and from Java serialization bytes, either as a raw byte array
 * or as Base64 text for string storage. Each encoder pairs with one decoder: objectToString with
 * objectFromString, and objectToByteArray with objectFromByteArray. A null input yields null in
 * every method. Every method declares Throwable, so stream, decoding and class-resolution errors
 * reach the caller.
 */
package it.rentaria.commons.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Declared abstract and holding only static methods, so it is never instantiated directly.
 */
public abstract class SerializationUtils
{
    public static String objectToString(Serializable pSerializableObj) throws Throwable
    {
        if(pSerializableObj == null) return null;
        
        ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream theObjectOutputStream = new ObjectOutputStream(theByteArrayOutputStream);
        theObjectOutputStream.writeObject(pSerializableObj);
        // Closing flushes the object stream's buffered block data into the byte buffer; reading
        // the bytes before this could miss the tail of the stream.
        theObjectOutputStream.close();
    
        byte[] theSerializedObject = theByteArrayOutputStream.toByteArray();
    
        // Base64.DEFAULT pads and breaks lines, and objectFromString decodes with the same flag.
        String theSerializedObjectString = Base64.encodeToString(theSerializedObject, Base64.DEFAULT);
        
        return theSerializedObjectString;
    }
    
    public static Object objectFromString(String pSerializedObjectString) throws Throwable
    {
        if(pSerializedObjectString == null) return null;
        
        byte[] theSerializedObject = Base64.decode(pSerializedObjectString, Base64.DEFAULT);
    	
        ObjectInputStream theObjectInputStream = new ObjectInputStream(new ByteArrayInputStream(theSerializedObject));
    
        // Returns Object, so the caller must cast; a class missing on this side raises
        // ClassNotFoundException.
        Object theObject = theObjectInputStream.readObject();
        theObjectInputStream.close();
    
        return theObject;
    }
    
    
    public static byte[] objectToByteArray(Serializable pSerializableObj) throws Throwable
    {
        if(pSerializableObj == null) return null;
        
        ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream theObjectOutputStream = new ObjectOutputStream(theByteArrayOutputStream);
        theObjectOutputStream.writeObject(pSerializableObj);
        theObjectOutputStream.close();
    
        byte[] theSerializedObject = theByteArrayOutputStream.toByteArray();
    
        return theSerializedObject;
    }

    public static Object objectFromByteArray(byte[] pSerializedObject) throws Throwable
    {
        if(pSerializedObject == null) return null;
        
        ObjectInputStream theObjectInputStream = new ObjectInputStream(new ByteArrayInputStream(pSerializedObject));
    
        Object theObject = theObjectInputStream.readObject();
        theObjectInputStream.close();
    
        return theObject;
    }
}
