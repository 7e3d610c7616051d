/*
 * Process-wide player for one sound at a time, taken from a raw resource id or a file path.
 * playResource and playFile stop and release any current sound; play then builds a new
 * MediaPlayer, sets its source and audio attributes and prepares it asynchronously. onPrepared
 * starts playback and tells the listener true. Completion, an error, stop, or a failure during
 * setup or start all end in release. release frees the player, clears the field and tells the
 * listener false once before dropping it. The public methods throw when called off the main
 * thread, which keeps the unsynchronised fields consistent.
 */
package it.rentaria.commons.utils;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;

import it.rentaria.commons.Application;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    public interface AudioPlayerListener {
        void onAudioPlayerStatusChanged(final boolean started);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen only once.
     */
    private static class SingletonHolder {
        static final AudioPlayer INSTANCE = new AudioPlayer();
    }

    public static AudioPlayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Null whenever no sound is being prepared or played.
     */
    private MediaPlayer mMediaPlayer;
    private AudioPlayerListener mListener;

    public boolean isPlaying() throws Throwable {
        if (!CommonUtils.isCurrentThreadMain()) {
            throw new IllegalAccessException("Unable to call isPlaying() out of main thread");
        }
        return ((mMediaPlayer != null) && mMediaPlayer.isPlaying());
    }

    public void playResource(final int resource, final AudioPlayerListener listener) throws Throwable {
        if (!CommonUtils.isCurrentThreadMain()) {
            throw new IllegalAccessException("Unable to call playResource() out of main thread");
        }
        // Stopping first frees the old player and gives the previous listener its false callback
        // before the new one is stored.
        stop();
        play(resource, listener);
    }

    public void playFile(final String filePath, final AudioPlayerListener listener) throws Throwable {
        if (!CommonUtils.isCurrentThreadMain()) {
            throw new IllegalAccessException("Unable to call playFile() out of main thread");
        }
        stop();
        play(filePath, listener);
    }

    /**
     * An Integer target is a raw resource id and a String is a file path; any other type throws,
     * and the catch below releases.
     */
    private void play(final Object target, final AudioPlayerListener listener) {
        try {
            mMediaPlayer = new MediaPlayer();
            mListener = listener;
            if (target instanceof Integer) {
                final AssetFileDescriptor afd = Application.getInstance().getResources().openRawResourceFd((Integer) target);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (target instanceof String) {
                mMediaPlayer.setDataSource((String) target);
            } else {
                throw new IllegalArgumentException("Unknown target type");
            }
            // API 26 and later take AudioAttributes; older levels use the music stream type. Both
            // play as media.
            if (ApiLevel.supports(Build.VERSION_CODES.O)) {
                mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            } else {
                mMediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            }
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setLooping(false);
            // prepareAsync returns at once, and playback starts later in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (final Throwable ex) {
            Logger.loge(this, "play():%s", ex.getMessage());
            // On a setup failure the listener receives false even though it never received true.
            release();
        }
    }

    public void stop() throws Throwable {
        if (!CommonUtils.isCurrentThreadMain()) {
            throw new IllegalAccessException("Unable to call stop() out of main thread");
        }
        try {
            // isPlaying is false while the player is still preparing, so stop is skipped then, but
            // the finally still releases it.
            if (isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (final Throwable ex) {
            Logger.loge(this, "stop():%s", ex.getMessage());
        } finally {
            release();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        Logger.logd(this, "onCompletion()");
        release();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Logger.loge(this, "onError():what(%d),extra(%d)", what, extra);
        release();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        try {
            Logger.logd(this, "onPrepared()");
            // The field may already be null if stop or release ran before preparation finished.
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                if (mListener != null) {
                    mListener.onAudioPlayerStatusChanged(true);
                }
            }
        } catch (final Throwable ex) {
            Logger.loge(this, "onPrepared():%s", ex.getMessage());
            release();
        }
    }

    private void release() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (final Throwable ex) {
            Logger.loge(this, "release():%s", ex.getMessage());
        } finally {
            // In finally so that the field is cleared and the listener is notified even when
            // release throws.
            mMediaPlayer = null;
            if (mListener != null) {
                mListener.onAudioPlayerStatusChanged(false);
                mListener = null;
            }
        }
    }
}
