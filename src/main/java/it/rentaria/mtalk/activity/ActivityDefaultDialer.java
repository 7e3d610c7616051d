/*
 * Logs the intent it was started with and finishes at once in onCreate, so it never shows an
 * interface of its own.
 */
package it.rentaria.mtalk.activity;

import android.app.Activity;
import android.os.Bundle;

import it.rentaria.commons.utils.Logger;

public class ActivityDefaultDialer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logd(this,"onCreate():intent(%s)", getIntent());
        finish();
    }

}
