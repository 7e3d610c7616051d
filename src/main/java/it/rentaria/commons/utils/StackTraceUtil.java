/*
 * Renders a throwable as text for log messages: its toString after a fixed prefix, then one line
 * per stack frame.
 */
package it.rentaria.commons.utils;

import androidx.annotation.NonNull;

public abstract class StackTraceUtil
{
    public static String printStackTrace(@NonNull Throwable pThrowable)
    {
        StringBuilder theStringBuilder = new StringBuilder();
        
        // The platform line separator ends each line.
        String theNewLine = System.getProperty("line.separator");
    
        theStringBuilder.append("gotException=>");
        theStringBuilder.append(pThrowable.toString());
        theStringBuilder.append(theNewLine);
        // Only this throwable's own frames are listed; its cause chain is not appended.
        StackTraceElement[] theStackTraceElementsArray = pThrowable.getStackTrace();
        for(StackTraceElement theStackTraceElement : theStackTraceElementsArray)
        {
            theStringBuilder.append(theStackTraceElement);
            theStringBuilder.append(theNewLine);
        }
    
        return theStringBuilder.toString();
    }
}
