/*
 * Hint adapter over a list of Municipality objects. setData takes the list and a
 * MunicipalitiesFilter from the data source's array. Each row's prefix and suffix come from the
 * filter's splitMatch for that municipality. cleanup empties and drops both the list and the
 * filter.
 */
package it.rentaria.commons.adapter;

import android.app.Activity;
import android.util.Pair;

import it.rentaria.commons.bean.MunicipalitiesFilter;
import it.rentaria.commons.bean.Municipality;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.List;

public class MunicipalitiesHintAdapter extends HintAdapterBase
    {
    /**
     * These fields must stay without initializers. setData fills them while the superclass
     * constructor runs, and an initializer would then reset them.
     */
    private List<Municipality>      mMunicipalities;
    private MunicipalitiesFilter    mFilter;

//----------------------------------------------------------

    public MunicipalitiesHintAdapter(Activity pActivity, DataSource pDataSource)
        {
        super(pActivity, pDataSource);
        }

//----------------------------------------------------------

    @Override
    protected void setData()
        {
        Object[] vData;

        try
            {
            // Element 0 must be the list and element 1 the filter. A failed cast, a short array or
            // a null source is logged and leaves the fields unchanged. The list's element type is
            // not checked here.
            vData           = ((DataSource) mInitOpaqueData).getData();
            mMunicipalities = (List<Municipality>) vData[0];
            mFilter         = (MunicipalitiesFilter) vData[1];
            }
        catch (Throwable when)
            { Logger.loge(this, "setData():%s", StackTraceUtil.printStackTrace(when)); }
        }

//----------------------------------------------------------

    @Override
    protected boolean hasData()
        {
        // The filter is required as well, since getDataFormattedContent uses it for every row.
        return (mMunicipalities != null) &&
                (mMunicipalities.size() > 0) &&
                (mFilter != null);
        }

//----------------------------------------------------------

    @Override
    protected int getDataCount()
        {
        return mMunicipalities.size();
        }

//----------------------------------------------------------

    @Override
    protected void cleanup()
        {
        // Empties the list object itself before dropping the reference.
        if (mMunicipalities != null)
            mMunicipalities.clear();

        mMunicipalities = null;
        mFilter         = null;
        }

//----------------------------------------------------------

    @Override
    protected Object getDataItem(int pDataIndex)
        {
        return mMunicipalities.get(pDataIndex);
        }

//----------------------------------------------------------

    @Override
    protected Pair<CharSequence, CharSequence> getDataFormattedContent(int pDataIndex)
        {
        return mFilter.splitMatch(mMunicipalities.get(pDataIndex));
        }

//----------------------------------------------------------
    }
