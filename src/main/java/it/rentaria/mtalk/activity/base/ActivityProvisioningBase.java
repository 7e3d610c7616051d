package it.rentaria.mtalk.activity.base;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.rentaria.commons.utils.CommonUtils;

/**
 * Abstract base class for provisioning activities.
 * It provides common functionalities/behaviors to its concrete subclasses.
 * <br/>
 * Provisioning activities show no action bar.
 */
public abstract class ActivityProvisioningBase extends ActivityBase {

    /**
     * Positions and sizes a hint list view relative to an anchor view.
     * @param listView the list view to lay out
     * @param root used to compute the coordinates of the anchor
     * @param anchor the view the list view is aligned to (its width is applied to the list view)
     * @param fillBackground if true the list view is placed above the anchor, bottom aligned,
     *                       otherwise it is placed just below the anchor
     */
    @SuppressWarnings("SameParameterValue")
    protected void layoutHint(
            final View listView,
            final View root,
            final View anchor,
            final boolean fillBackground
    ) {
        // loc holds the root position and loc0 the anchor position, both in screen coordinates.
        final int[] loc = new int[2];
        final int[] loc0 = new int[2];
        root.getLocationOnScreen(loc);
        anchor.getLocationOnScreen(loc0);
        // The listView must have MarginLayoutParams, and when fillBackground is true it must also
        // be a ListView.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        if (fillBackground){
            // This is the anchor's vertical offset inside the root, which is the space available
            // above the anchor.
            final int top = loc0[1] - loc[1];

            int bottom = CommonUtils.getListViewFullHeight((ListView) listView);

            // Example: top 400 and a list 250 high give topMargin 150, so the list bottom meets
            // the anchor. A list 600 high is clipped to height 400 at margin 0.
            if (bottom <= top) {
                /* -------------------------------------------------------------------------------
                List fits above the anchor.
                Push it down to obtain a "bottom alignment".
                ------------------------------------------------------------------------------- */
                params.topMargin = top - bottom;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.topMargin = 0;
                params.height = top;
            }
        } else {
            //margin
            final int anchorHeight = anchor.getHeight();
            // This places the list below the anchor with a 5dp gap. For example, offset 400,
            // anchor height 48 and a density of 2 give 400 + 48 + 10 = 458.
            int topMare = (loc0[1] - loc[1]) + anchorHeight + (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    5.0f,
                    getResources().getDisplayMetrics());

            params.topMargin = topMare;
        }

        //width
        params.width = anchor.getWidth();

        // The changed params are set back on the view so the new size and position take effect.
        listView.setLayoutParams(params);
    }

    @Override
    protected boolean isActionBarVisible() {
        return false;
    }
}
