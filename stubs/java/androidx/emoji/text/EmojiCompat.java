// Stand-in for androidx.emoji's EmojiCompat: init reports onInitialized to the config's callbacks
// at once; hasEmojiGlyph answers from the platform's fonts (Paint.hasGlyph).
package androidx.emoji.text;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {
    private static volatile EmojiCompat sInstance;

    private EmojiCompat() {
    }

    public static EmojiCompat init(final Config config) {
        // Each call here replaces the instance and reports to the callbacks again; androidx.emoji
        // keeps its first instance.
        sInstance = new EmojiCompat();
        for (final InitCallback callback : config.mInitCallbacks) {
            callback.onInitialized();
        }
        return sInstance;
    }

    /**
     * This stub returns null before init; androidx.emoji throws IllegalStateException instead.
     */
    public static EmojiCompat get() {
        return sInstance;
    }

    public boolean hasEmojiGlyph(final CharSequence sequence) {
        return new Paint().hasGlyph(sequence.toString());
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(final Throwable throwable) {
        }
    }

    public abstract static class Config {
        private final List<InitCallback> mInitCallbacks = new ArrayList<>();

        public Config registerInitCallback(final InitCallback initCallback) {
            mInitCallbacks.add(initCallback);
            return this;
        }
    }
}
