/*
 * Hosts the contacts screen by handing the work to a ContactsUI. The fragment creates it before
 * inflation, gives it the inflated root, forwards resume to it and cleans it up when the view is
 * destroyed.
 */
package it.rentaria.mtalk.fragment;

import android.view.View;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.contacts.ContactsUI;
import it.rentaria.mtalk.fragment.base.FragmentBase;

public class FragmentContacts extends FragmentBase {

    private ContactsUI mContactsUI;

    public FragmentContacts() {
        super( DashboardFragment.Contacts );
    }

    @Override
    protected void setLayout( View root )
    {
        try {

            // FragmentBase calls onViewCreating first, so mContactsUI exists here. Failures are
            // logged.
            mContactsUI.setLayout( root );

        } catch ( Throwable t ) {
            Logger.loge( this, "setLayout():%s", StackTraceUtil.printStackTrace( t ) );
        }
    }

    @Override
    protected void onViewCreating()
    {
        mContactsUI = new ContactsUI( getDashboard(), false );
        mContactsUI.onCreate();
    }

    @Override
    protected void onViewDestroyed()
    {
        // Cleanup comes first, then the reference is cleared so onResume skips it until the next
        // view.
        mContactsUI.cleanup();
        mContactsUI = null;
    }

    @Override
    protected void adjustLayout()
    {
    }

    @Override
    public void updateUI( boolean reload )
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forwarding is skipped when no view exists, as before onCreateView or after
        // onViewDestroyed.
        if ( mContactsUI != null )
            mContactsUI.onFragmentResume();
    }
}
