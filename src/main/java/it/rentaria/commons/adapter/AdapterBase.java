/*
 * Base list adapter that keeps the owning activity and an opaque init object of type T for
 * subclasses.
 */
package it.rentaria.commons.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

public abstract class AdapterBase<T> extends BaseAdapter
    {
    protected Activity  mActivity;
    protected T         mInitOpaqueData;

//----------------------------------------------------------

    protected AdapterBase(Activity pActivity,
                          T        pInitOpaqueData)
        {
        mActivity       = pActivity;
        mInitOpaqueData = pInitOpaqueData;
        }

//----------------------------------------------------------

    @Override
    public void notifyDataSetInvalidated()
        {
        // Both references are dropped before observers are notified. After this, no subclass code
        // may use mActivity or mInitOpaqueData.
        mActivity       = null;
        mInitOpaqueData = null;

        super.notifyDataSetInvalidated();
        }

//----------------------------------------------------------
    }
