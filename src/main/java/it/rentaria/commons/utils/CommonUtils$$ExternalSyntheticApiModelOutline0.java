package it.rentaria.commons.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.os.LocaleList;

import it.rentaria.mtalk.protocol.MtalkService;

import java.util.Locale;

/**
 * Static forwarders: each m overload only calls the platform constructor or method with the same
 * arguments, and m() with no arguments does nothing.
 */
public final /* synthetic */ class CommonUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ NotificationChannelGroup m(
            String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    public static /* synthetic */ LocaleList m(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(
            MtalkService service, int notificationId, Notification notification, int serviceType) {
        // Three-argument startForeground, which also passes the foreground service type.
        service.startForeground(notificationId, notification, serviceType);
    }
}
