/*
 * Keeps one Typeface per FontId, loaded from the application's assets on first request, together
 * with the set of objects (referrers) that asked for it. getFont loads the typeface or reuses the
 * one already loaded, and records the caller as a referrer. onReferrerDestroyed removes that
 * referrer from every entry and drops any entry left with no referrers, so its Typeface is no
 * longer held by the cache. All state lives in one map inside the lazily created singleton.
 */
package it.rentaria.commons.utils;

import android.graphics.Typeface;

import it.rentaria.commons.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FontsCache {

    private static final boolean DEBUG = false;

    /**
     * Each constant overrides getPath with its font file's path inside the assets folder, which is
     * the path passed to Typeface.createFromAsset.
     */
    public enum FontId {
        ROBOTO_BOLD() {
            @Override
            public String getPath() {
                return "fonts/Roboto-Bold.ttf";
            }
        },

        ROBOTO_BOLD_CONDENSED() {
            @Override
            public String getPath() {
                return "fonts/Roboto-BoldCondensed.ttf";
            }
        },

        ROBOTO_CONDENSED() {
            @Override
            public String getPath() {
                return "fonts/Roboto-Condensed.ttf";
            }
        },

        ROBOTO_LIGHT() {
            @Override
            public String getPath() {
                return "fonts/Roboto-Light.ttf";
            }
        },

        ROBOTO_MEDIUM() {
            @Override
            public String getPath() {
                return "fonts/Roboto-Medium.ttf";
            }
        },

        ROBOTO_REGULAR() {
            @Override
            public String getPath() {
                return "fonts/Roboto-Regular.ttf";
            }
        },

        RALEWAY_REGULAR() {
            @Override
            public String getPath() {
                return "fonts/Raleway-Regular.ttf";
            }
        },
        RALEWAY_MEDIUM() {
            @Override
            public String getPath() {
                return "fonts/Raleway-Medium.ttf";
            }
        },
        RALEWAY_BOLD() {
            @Override
            public String getPath() {
                return "fonts/Raleway-Bold.ttf";
            }
        };

        /**
         * Reached only by a constant that does not override getPath, so a new font must supply its
         * own path.
         */
        public String getPath() {
            throw new AssertionError();
        }
    }

    /**
     * Pairs a loaded typeface with its referrers. A HashSet is used, so a referrer asking twice
     * for the same font is stored once and one onReferrerDestroyed call fully removes it.
     */
    private static class TypefaceInfo {
        private FontId mFontId;
        private Typeface mTypeface;
        private HashSet<Object> mReferrers;

        private TypefaceInfo() {
            mFontId = null;
            mTypeface = null;
            mReferrers = null;
        }

        public TypefaceInfo(FontId fontId, Object referrer) throws Throwable {
            mFontId = null;
            mTypeface = null;
            mReferrers = null;

            mFontId = fontId;
            // If the asset is missing or unreadable, the exception leaves the constructor and no
            // entry is created.
            mTypeface = Typeface.createFromAsset(Application.getInstance().getAssets(), fontId.getPath()); // may throw exceptions
            // Sized for one because an entry is created for the single referrer that first asks
            // for the font.
            mReferrers = new HashSet<Object>(1);
            addReferrer(referrer);
        }

        public FontId getFontId() {
            return mFontId;
        }

        public Typeface getTypeface() {
            return mTypeface;
        }

        public void addReferrer(Object referrer) {
            mReferrers.add(referrer);
        }

        /**
         * The true result tells the caller that no referrers remain and the entry can be dropped
         * from the map.
         */
        public boolean removeReferrer(Object referrer) {
            mReferrers.remove(referrer);
            return mReferrers.isEmpty();
        }

        /**
         * After release mReferrers is null, so the object must not be used again; the cache only
         * calls this after removing it from the map.
         */
        public void release() {
            mFontId = null;
            mTypeface = null;
            if (mReferrers != null) {
                mReferrers.clear();
                mReferrers = null;
            }
        }

        public int getReferrersCounter() {
            return mReferrers.size();
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation creates INSTANCE exactly once.
     */
    private static class SingletonHolder {
        public static final FontsCache INSTANCE = new FontsCache();
    }

    public static FontsCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private HashMap<FontId, TypefaceInfo> mTypefaces;

    private FontsCache() {
        mTypefaces = new HashMap<FontId, TypefaceInfo>();
    }

    public void onReferrerDestroyed(Object referrer) {
        if (referrer == null ||
            mTypefaces.isEmpty()) {

            return;
        }

        // Ids are collected first and removed in a second loop, because removing from mTypefaces
        // while iterating its values would throw ConcurrentModificationException. Example: A alone
        // uses ROBOTO_BOLD and shares ROBOTO_LIGHT with B; destroying A drops ROBOTO_BOLD and
        // keeps ROBOTO_LIGHT with B as its only referrer.
        List<FontId> fontsIdsToRemove = new ArrayList<FontId>();

        for (TypefaceInfo typeface : mTypefaces.values()) {
            if (typeface.removeReferrer(referrer)) {
                fontsIdsToRemove.add(typeface.getFontId());
            }
        }

        for (FontId fontId : fontsIdsToRemove) {
            TypefaceInfo typefaceInfo = mTypefaces.remove(fontId);
            if (typefaceInfo != null) { // if we have removed it!
                typefaceInfo.release();
            }
        }

        fontsIdsToRemove.clear();
    }

    public Typeface getFont(FontId fontId, Object referrer) {
        if (referrer == null ||
            fontId == null) {

            Logger.loge(this, "getFont():either fondId or referrer is null");
            return null;
        }

        // On a cache miss the font is loaded and the referrer is added by the TypefaceInfo
        // constructor; on a hit only the referrer is added.
        TypefaceInfo typefaceInfo = mTypefaces.get(fontId);
        if (typefaceInfo == null) {
            try {
                typefaceInfo = new TypefaceInfo(fontId, referrer);
            } catch (Throwable e) {
                Logger.loge(this, "getFont():%s", e.getMessage());
                // The failed font is not stored, so the next request for it tries loading again,
                // and until then the caller gets the platform default typeface.
                return Typeface.DEFAULT;
            }
            mTypefaces.put(fontId, typefaceInfo);
        } else {
            typefaceInfo.addReferrer(referrer);
        }

        return typefaceInfo.getTypeface();
    }
}
