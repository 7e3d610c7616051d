/*
 * Screen for editing favourite contacts. All of its UI is handed to a ContactsUI, which onCreate
 * builds and lays out in the root view, and which onDestroy cleans up and drops.
 */
package it.rentaria.mtalk.activity;

import android.os.Bundle;
import android.view.View;

import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.contacts.ContactsUI;

public class ActivityEditFavourites extends ActivityProvisionedBase {

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    private ContactsUI mContactsUI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactsUI=new ContactsUI(this,true);
        mContactsUI.onCreate();
        try {
            // A failure while building the contacts layout is swallowed, and the screen stays
            // open.
            mContactsUI.setLayout(getRootView());
        } catch(Throwable ignored) { }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and afterwards the field is null.
        mContactsUI.cleanup();
        mContactsUI=null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_favourites;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }
}
