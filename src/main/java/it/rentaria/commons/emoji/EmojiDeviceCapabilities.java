/*
 * Checks whether text can be drawn with the bundled emoji font. The first getInstance call builds
 * the single instance, which starts EmojiCompat setup on a background thread with itself as the
 * init callback; the callbacks set a flag under the instance lock, and isAbleToRender reads that
 * flag before asking EmojiCompat.
 */
package it.rentaria.commons.emoji;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;

public class EmojiDeviceCapabilities
    extends
        EmojiCompat.InitCallback
{


    // Singleton.
    private EmojiDeviceCapabilities() {

        // Setup runs off the caller's thread, so the flag stays false until a callback arrives.
        new Thread(
            () -> {
                try {
                    EmojiCompat.Config config =
                        new BundledEmojiCompatConfig(Application.getInstance());
                    config.registerInitCallback(this);
                    EmojiCompat.init(config);
                } catch (final Throwable t) {
                    Logger.loge(this, "init():%s", t.getMessage());
                }
            }
        ).start();
    }

    /**
     * The holder class loads only on the first getInstance call, so construction is lazy and
     * happens once.
     */
    private static class SingletonHolder {
        public static final EmojiDeviceCapabilities INSTANCE = new EmojiDeviceCapabilities();
    }

    public static EmojiDeviceCapabilities getInstance() {
        return EmojiDeviceCapabilities.SingletonHolder.INSTANCE;
    }


    private boolean mInitialized = false;

    @Override
    public void onInitialized()
    {
        synchronized (this) {
            this.mInitialized = true;
            Logger.logd(this, "initialized");
        }
    }

    @Override
    public void onFailed(Throwable throwable)
    {
        synchronized (this) {
            this.mInitialized = false;
            Logger.loge(this, "NOT initialized");
        }
    }


    /**
     * Any thrown error, like a failed or unfinished setup, yields false.
     */
    public boolean isAbleToRender(CharSequence charSequence)
    {
        synchronized (this) {
            try {
                if (!this.mInitialized)
                    return false;

                return EmojiCompat.get().hasEmojiGlyph(charSequence);
            } catch (final Throwable t) {
                Logger.loge(this, "isAbleToRender():%s", t.getMessage());
                return false;
            }
        }
    }
}
