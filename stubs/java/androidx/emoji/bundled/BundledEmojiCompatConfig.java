// Stand-in for androidx.emoji's BundledEmojiCompatConfig: no bundled font; the glyphs come from
// the platform's fonts (see EmojiCompat).
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(final Context context) {
    }
}
