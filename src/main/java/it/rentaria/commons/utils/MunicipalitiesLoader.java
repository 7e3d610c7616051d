/*
 * Background task that turns a JSONArray into a list of Municipality objects and hands the list to
 * a listener when the task finishes. If sortResultByMatchingString is called before the task runs,
 * the list is sorted by where that text appears in each name. Completion and cancellation both
 * call cleanup, which drops the data, listener and search text.
 */
package it.rentaria.commons.utils;

import it.rentaria.commons.bean.Municipality;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class MunicipalitiesLoader extends AsyncTaskWrapper<Void, Void, Object>
{
    public interface MunicipalitiesLoaderListener
    {
        void onMunicipalitiesLoaderComplete(List<Municipality> result);
    }

    @SuppressWarnings("unchecked")
    private class MunicipalityComparator<T> implements Comparator<T>
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            int lhsIndex, rhsIndex;
            int lhsLength, rhsLength;

            try
            {
                Municipality lhsMun = (Municipality)lhs;
                Municipality rhsMun = (Municipality)rhs;
                lhsIndex = lhsMun.getName().toLowerCase().indexOf(mSortByStringMatching);
                rhsIndex = rhsMun.getName().toLowerCase().indexOf(mSortByStringMatching);
                // Names without the search string sort after all matching names.
                lhsIndex = (lhsIndex < 0) ? Integer.MAX_VALUE : lhsIndex;
                rhsIndex = (rhsIndex < 0) ? Integer.MAX_VALUE : rhsIndex;
                if (lhsIndex < rhsIndex)
                {
                    return -1;
                }
                else if (lhsIndex > rhsIndex)
                {
                    return 1;
                }
                else if (lhsMun.getName().length() < rhsMun.getName().length())
                {
                    return -1;
                }
                else if (lhsMun.getName().length() > rhsMun.getName().length())
                {
                    return 1;
                }
            }
            catch (Throwable throwable)
            {
                // A failure, such as a null name, makes the pair compare as equal instead of
                // ending the sort.
                Logger.loge(this, "compare():%s", StackTraceUtil.printStackTrace(throwable));
                return 0;
            }

            return 0;
        }
    }

    private JSONArray mData;
    private MunicipalitiesLoaderListener mListener;
    private String mSortByStringMatching;

    public MunicipalitiesLoader(JSONArray jsonArray, MunicipalitiesLoaderListener listener)
    {
        mData = jsonArray;
        mListener = listener;
    }

    //Whether to sort the result by a string matching
    public void sortResultByMatchingString(String stringMatching)
    {
        // The text must be non-null, and it is lowercased with the same default-locale rules the
        // comparator applies to names, so the two sides match.
        mSortByStringMatching = stringMatching.toLowerCase();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result)
    {
        try
        {
            if (mListener != null)
            {
                // Listener errors are logged, so cleanup below still runs.
                mListener.onMunicipalitiesLoaderComplete((List<Municipality>)result);
            }
        }
        catch (Throwable throwable)
        {
            Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(throwable));
        }

        cleanup();
    }

    @Override
    protected void onCancelled(Object result)
    {
        cleanup();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Void... params)
    {
        List<Municipality> result = new ArrayList<Municipality>();

        try
        {
            if (mData != null)
            {
                int length = mData.length();
                for (int x = 0; x < length; x++)
                {
                    // Cancellation is checked before each element, so a cancelled task stops early
                    // and returns null instead of a partial list.
                    if (isCancelled())
                    {
                        return null;
                    }

                    result.add(Municipality.fromJSON(CommonUtils.getJSONObjectValue(mData, x)));
                }

                //Check if need to sort the result by a string matching!
                if (CommonUtils.isNotEmpty(mSortByStringMatching))
                {
                    // Collections.sort is stable, so names the comparator treats as equal keep
                    // their JSON order.
                    Collections.sort(result, new MunicipalityComparator());
                }
            }
        }
        catch (Throwable throwable)
        {
            // On a parse or sort failure, the elements converted so far are still returned.
            Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(throwable));
        }

        return result;
    }

    private void cleanup()
    {
        mData = null;
        mListener = null;
        mSortByStringMatching = null;
    }
}
