/*
 * Plugs this app's settings into the shared ThumbnailsCache base. Its debug switch follows
 * developer mode, it supplies the placeholder contact image and asks for rounded bitmaps, and it
 * keeps each gravatar key's last-modified time in ApplicationConfig rather than in memory.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ThumbnailsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;

public class ThumbnailsHandler extends ThumbnailsCache {
    /**
     * Debug Flag, enabled in developer mode.
     */
    private static final boolean DEBUG = Application.getInstance().isDeveloperMode();

    private static class SingletonHolder {
        static final ThumbnailsHandler INSTANCE = new ThumbnailsHandler();
    }

    public static ThumbnailsHandler getInstance() {
        return ThumbnailsHandler.SingletonHolder.INSTANCE;
    }

    @Override
    protected boolean isDebugEnabled() {
        return DEBUG;
    }

    @Override
    protected long getGravatarLastModified(String gravatarKey) {
        return ApplicationConfig.getInstance().getHashLastModified(gravatarKey);
    }

    @Override
    protected void setGravatarLastModified(String gravatarKey, long lastModified) {
        ApplicationConfig.getInstance().setHashLastModified(gravatarKey, lastModified);
    }

    @Override
    protected int getDummyContactResId() {
        return R.mipmap.dummy_contact;
    }

    @Override
    protected boolean roundedBitmapRequired() {
        return true;
    }
}
