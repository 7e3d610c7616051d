/*
 * Keeps the account balance as a lazily created singleton, seeded from JSON cached in
 * ApplicationConfig and refreshed through a Balance request. update() decides whether a new
 * request may start and stores it in mTask. onBalanceComplete() clears mTask, replaces the cached
 * BalanceInfo, persists the raw JSON and the time of the refresh, then calls each registered
 * listener. The public methods other than the completion callback must be called on the main
 * thread, and a non-null mTask marks a request in progress.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.bean.BalanceInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.oauth.Balance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BalanceHandler implements Balance.BalanceListener {
    /**
     * One minute (1 * 60000 = 60,000 ms). For example, a refresh recorded 30,000 ms ago is
     * skipped, while one recorded 61,000 ms ago lets a new request start.
     */
    private static final long BALANCE_UPDATE_MIN_REFRESH_TIME_MS = 1 * 60000;

    private final List<BalanceUpdatedListener>  mListeners = new ArrayList<BalanceUpdatedListener>();

    private BalanceInfo                         mBalanceInfo;

    // track Balance task
    private Balance                             mTask;

    // callback interface
    public interface BalanceUpdatedListener {
        void onBalanceUpdated();
    }

    /**
     * Both steps swallow errors, so a malformed cached JSON leaves mBalanceInfo null and the
     * singleton is still created. If the first getInstance() call runs off the main thread,
     * update() throws, the error is ignored, and no request starts.
     */
    private BalanceHandler(){
        try{
            mBalanceInfo = new BalanceInfo(new JSONObject(ApplicationConfig.getInstance().getBalanceInfo()));
        } catch(Throwable t){}

        try{ update(true); } catch(Throwable t){}
    }

    /**
     * The holder class is initialized on the first call, so the instance is built lazily, and only
     * once, by JVM class initialization.
     */
    public static BalanceHandler getInstance(){
        return BalanceHandler.SingletonHolder.INSTANCE;
    }

    public void update(boolean startup)  throws Throwable {
        if(!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to calling " + "update" + " out of main thread");

        if(!ProfileHandler.getInstance().isProvisioned()){
            Logger.logw(this, "update():skip as we're not provisioned yet!");
            return;
        }

        // Only one request may be pending; onBalanceComplete() resets mTask to let the next one
        // through.
        if(mTask != null) {
            Logger.logw(this, "update():skip as we found ongoing request");
            return;
        }

        // The throttle applies only when a balance is already known and this is not the startup
        // call; a stored timestamp of -1 skips the time check.
        if(mBalanceInfo != null && !startup){
            long lastUpdate = ApplicationConfig.getInstance().getLastBalanceUpdateTimestamp();
            if(lastUpdate != -1){
                long elapsed = (System.currentTimeMillis() - lastUpdate);
                if(elapsed < BALANCE_UPDATE_MIN_REFRESH_TIME_MS) {
                    Logger.logw(this, "update():skip as balance info is already updated");
                    return;
                }
            }
        }

        Logger.logd(this, "update():go ahead");

        mTask = new Balance(this);
    }

    public void registerListener(BalanceUpdatedListener listener) throws Throwable {
        if(!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to calling " + "registerListener" + " out of main thread");

        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregisterListener(BalanceUpdatedListener listener) throws Throwable {
        if(!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to calling " + "registerListener" + " out of main thread");

        mListeners.remove(listener);
    }

    @Override
    public void onBalanceComplete(JSONObject result, APITransactionBase source) {
        // Cleared before parsing so that a failed parse still allows later updates.
        mTask = null;

        if(Application.getInstance().isDeveloperMode())
            Logger.logd(this, "onBalanceComplete():result(%s)", result);

        try {
            mBalanceInfo = new BalanceInfo(result);
            dump();

            // Config and timestamp are written only after BalanceInfo accepts the result; if
            // parsing throws, the old cache stays and no listener is called.
            ApplicationConfig.getInstance().setBalanceInfo(result.toString());
            ApplicationConfig.getInstance().setLastBalanceUpdateTimestamp(System.currentTimeMillis());

            for(BalanceUpdatedListener listener : mListeners) {
                // Each listener is guarded separately so one failure does not stop the rest.
                try {
                    listener.onBalanceUpdated();
                } catch(Throwable t){
                    Logger.logd(this, "onBalanceComplete():listener failed(%s)", t);
                }
            }

        } catch(Throwable t){
            Logger.logd(this, "onBalanceComplete():unable to update balance(%s)", t);
        }
    }

    private void dump(){
        if(Application.getInstance().isDeveloperMode()){
            Logger.logd(this, "dump():mBalanceInfo:\n%s", mBalanceInfo);
        }
    }

    /**
     * Returns null until a cached or fetched balance has been parsed successfully.
     */
    public BalanceInfo getBalance() throws Throwable {
        if(!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to calling " + "getBalance" + " out of main thread");
        return mBalanceInfo;
    }

    private static class SingletonHolder {
        public static final BalanceHandler INSTANCE = new BalanceHandler();
    }
}
