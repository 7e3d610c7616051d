/*
 * Groups static wrappers for platform calls that exist only from newer API levels: notification
 * channels and groups, locale lists, and starting a service in the foreground with a service type.
 */
package it.rentaria.commons.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.os.LocaleList;

import it.rentaria.mtalk.protocol.MtalkService;

import java.util.Locale;

/**
 * Static forwarders: each one only calls the platform constructor or method with the same
 * arguments, and doNothing() does nothing.
 */
public final class CommonUtilsApiForwarders {
    /**
     * NotificationChannel exists only from API 26, so callers must check the level before calling
     * this.
     */
    public static NotificationChannel newNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup newNotificationChannelGroup(
            String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * LocaleList exists from API 24.
     */
    public static LocaleList newLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void doNothing() {
    }

    /**
     * The three-argument startForeground exists from API 29, so callers must check the level
     * first.
     */
    public static void startForeground(
            MtalkService service, int notificationId, Notification notification, int serviceType) {
        service.startForeground(notificationId, notification, serviceType);
    }
}
