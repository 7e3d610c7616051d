/*
 * Base class for dashboard fragments that fixes the order of the view lifecycle hooks.
 * onCreateView calls onViewCreating, inflates the layout named by the DashboardFragment, then
 * calls setLayout. onViewCreated calls updateUI(true) and runs adjustLayout once after the first
 * layout pass. onDestroyView releases the fonts held for this fragment, then calls
 * onViewDestroyed, and every instance gets a fade-through exit transition.
 */
package it.rentaria.mtalk.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.google.android.material.transition.MaterialFadeThrough;

import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.bean.DashboardFragment;

public abstract class FragmentBase extends Fragment
{
    /**
     * The private no-arg constructor makes subclasses supply a DashboardFragment, whose layout id
     * onCreateView inflates.
     */
    private FragmentBase() {}

    protected DashboardFragment mDashboardFragment;

    protected FragmentBase( DashboardFragment dashboardFragment )
    {
        mDashboardFragment = dashboardFragment;
    }

    protected ActivityDashboard getDashboard()
    {
        // Casts the host activity: null while the fragment is detached, and a ClassCastException
        // under any other activity type.
        return ( ActivityDashboard )getActivity();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setExitTransition( new MaterialFadeThrough() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        onViewCreating();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate( mDashboardFragment.getLayoutId(), container, false );
        setLayout( root );

        return root;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        updateUI( true );

        // adjust the layout once, after the first layout pass
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    adjustLayout();
                    // Removing the listener inside the callback keeps later layout passes from
                    // calling adjustLayout again, which in FragmentCallLog would add its page
                    // change listener a second time.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
            }
        );
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Fonts are released before the subclass's onViewDestroyed runs.
        FontsCache.getInstance().onReferrerDestroyed( this );
        onViewDestroyed();
    }

    protected abstract void onViewCreating();
    protected abstract void onViewDestroyed();

    protected abstract void setLayout( View root );
    protected abstract void adjustLayout();

    public abstract void updateUI( boolean reload );
    /**
     * Both hooks return false by default; subclasses override them to report that they handled the
     * event.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public boolean onDispatchTouchEvent( MotionEvent ev )
    {
        return false;
    }
}
