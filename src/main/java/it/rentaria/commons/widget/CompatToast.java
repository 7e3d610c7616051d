/*
 * Creates a toast without showing it; the caller must call show().
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Plain, unstyled toasts.
 */
public class CompatToast {

    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
