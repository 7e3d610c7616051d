// Stand-in for the Facebook SDK's AppEventsLogger: accepts every call, sends nothing, logs the call.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    /**
     * The user ID is held only in memory here, so a new process starts with null; the Facebook SDK
     * keeps it in shared preferences.
     */
    private static String sUserId;

    private AppEventsLogger() {
    }

    public static void activateApp(final Application application) {
        Log.d(TAG, "activateApp()");
    }

    /**
     * The context is ignored, and every logger is alike.
     */
    public static AppEventsLogger newLogger(final Context context) {
        return new AppEventsLogger();
    }

    public static void setUserData(final String email, final String firstName, final String lastName, final String phone, final String dateOfBirth, final String gender, final String city, final String state, final String zip, final String country) {
        Log.d(TAG, "setUserData(" + email + ", " + firstName + ", " + lastName + ", " + phone + ", " + dateOfBirth + ", " + gender + ", " + city + ", " + state + ", " + zip + ", " + country + ")");
    }

    public static void setPushNotificationsRegistrationId(final String registrationId) {
        Log.d(TAG, "setPushNotificationsRegistrationId(" + registrationId + ")");
    }

    public static void setUserID(final String userId) {
        Log.d(TAG, "setUserID(" + userId + ")");
        sUserId = userId;
    }

    public static void clearUserID() {
        Log.d(TAG, "clearUserID()");
        sUserId = null;
    }

    public static String getUserID() {
        return sUserId;
    }

    public void logEvent(final String eventName) {
        Log.d(TAG, "logEvent(" + eventName + ")");
    }

    public void logEvent(final String eventName, final Bundle parameters) {
        Log.d(TAG, "logEvent(" + eventName + ", " + parameters + ")");
    }

    public void logPurchase(final BigDecimal purchaseAmount, final Currency currency) {
        Log.d(TAG, "logPurchase(" + purchaseAmount + ", " + currency + ")");
    }

    public void logPurchase(final BigDecimal purchaseAmount, final Currency currency, final Bundle parameters) {
        Log.d(TAG, "logPurchase(" + purchaseAmount + ", " + currency + ", " + parameters + ")");
    }
}
