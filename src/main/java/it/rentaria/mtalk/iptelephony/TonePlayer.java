/*
 * Generates call-progress and DTMF tones as 16-bit mono PCM and streams them to an AudioTrack from
 * a background task. One TonePlayer is built on first use. It picks a tone locale from the default
 * country and fills a table of tone sequences indexed by ToneId ordinal. playTone and stop move to
 * the main thread and replace the single current ToneAudioPlayer reference there. Each
 * ToneAudioPlayer runs on a shared executor, synthesizes 20 ms frames with a ToneGenerator, and
 * writes them until the sequence ends or the task is cancelled. Sequences also carry a routing
 * behaviour that switches in-call mode on when a task starts or off when it finishes.
 */
package it.rentaria.mtalk.iptelephony;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTask;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Public entry points post themselves to the main thread, so mToneAudioPlayer is read and replaced
 * there and not by the audio task.
 */
public class TonePlayer {

    private static final boolean DEBUG = true;
    public static final boolean ENABLED = true;

    /**
     * Returns the single instance, built lazily by SingletonHolder the first time this is called.
     */
    public static TonePlayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs once, so the stream type, sample rate and locale are fixed for the life of the process,
     * and later locale changes are not picked up.
     */
    private TonePlayer() {
        mStreamType = ApplicationConfig.getInstance().getPlayerStreamType();
        mSampleRate = DeviceAdaptation.getDeviceSampleRate(mStreamType);
        String country = Locale.getDefault().getISO3Country();
        // Country is matched on its ISO 3166 alpha-3 code: "ITA" selects IT, "GBR" selects UK, and
        // every other country, including an empty code, falls back to US.
        if (CommonUtils.equals(country, "ITA"))
            mLocale = ToneLocale.IT;
        else if (CommonUtils.equals(country, "GBR"))
            mLocale = ToneLocale.UK;
        else
            mLocale = ToneLocale.US;
        // Must come after mLocale is assigned, because the ringback, busy and disconnected entries
        // read it. The FREQUENCIES_* field initializers have already run before this constructor
        // body, so the DTMF arrays are filled by now.
        initTonesSafe();

        if (DEBUG) Logger.logd(this, "TonePlayer():streamType(%d),mSampleRate(%s),threadID(%d)", mStreamType, mSampleRate, android.os.Process.myTid());
    }

    /**
     * Safe to call from any thread. Off the main thread it only posts itself and returns, so the
     * tone may still be playing when the call returns.
     */
    public void stop() {
        if (CommonUtils.isCurrentThreadMain() == false) {
            Application.getInstance().getMainThreadHandler().post(this::stop);
            return;
        }
        ToneId playingTone = getPlayingToneSafe();
        if (DEBUG) Logger.logd(this, "stop():playingTone(%s)", playingTone);
        // A player that already finished is left referenced; getPlayingToneSafe reports it as not
        // playing, so nothing is cancelled.
        if (playingTone != null) {
            mToneAudioPlayer.cancel(true);                // => setInCallMode(false)
            // Cleared right away so the next playTone starts from an empty slot. The cancelled
            // task's cleanup may still run afterwards and then sees whatever player replaced this
            // one.
            mToneAudioPlayer = null;
        }
    }

    /**
     * True only while the current player is playing a sequence marked EUnsetInCallAtEnd: busy,
     * error or disconnected. enforceMainThread is called first because mToneAudioPlayer is only
     * kept consistent on the main thread.
     */
    public boolean isPlayingCallEndTone() throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "isPlayingCallEndTone()");
        return (mToneAudioPlayer != null) && mToneAudioPlayer.isPlaying() && mToneAudioPlayer.shouldSetInCallModeOnEnd();
    }

    /**
     * Posts to the main thread when called elsewhere. On the main thread it replaces any running
     * tone with toneId, or does nothing if toneId is already the playing tone.
     */
    public void playTone(final ToneId toneId) {
        if (CommonUtils.isCurrentThreadMain() == false) {
            Application.getInstance().getMainThreadHandler().post(() -> playTone(toneId));
            return;
        }
        ToneId playingTone = getPlayingToneSafe();
        // A player counts as playing from construction until its cleanup. A repeat request for the
        // same id is therefore skipped even while the earlier task is still queued on the
        // executor.
        if (CommonUtils.equals(toneId, playingTone)) {
            if (DEBUG) Logger.logd(this, "playTone():toneId(%s),playingTone(%s)=>skipping", toneId, playingTone);
            return;
        }
        // The old player is cancelled before the new one is created, so at most one
        // ToneAudioPlayer is referenced at a time.
        stop();
        if (DEBUG) Logger.logd(this, "playTone():toneId(%s),playingTone(%s)=>willing to play tone", toneId, playingTone);
        // The ToneAudioPlayer constructor submits itself to the executor; no separate start call
        // is needed.
        mToneAudioPlayer = new ToneAudioPlayer(toneId);
    }

    /**
     * Returns the id of the current player only while it still reports playing, otherwise null.
     */
    private ToneId getPlayingToneSafe() {
        return ((mToneAudioPlayer != null) && mToneAudioPlayer.isPlaying()) ? mToneAudioPlayer.getTone() : null;
    }

    ////////////////////////////////////////////

    public enum ToneLocale {
        IT, US, UK,

    }

    /**
     * Builds mTones, one ToneSequenceDescription per ToneId ordinal below EMaxTone. Each entry
     * gives the tone list, how many passes to play (-1 for endless) and the in-call routing
     * behaviour.
     */
    private void initTonesSafe() {
        int toneId = 0;
        // EMaxTone is used only for sizing; its own ordinal is one past the last table slot.
        final int tonesCount = ToneId.EMaxTone.ordinal();
        mTones = new ToneSequenceDescription[tonesCount];
        // Slots not assigned below stay null.
        for (; toneId < tonesCount; ) mTones[toneId++] = null;
        ////////////// ToneId.ERingbackTone
        toneId = ToneId.ERingbackTone.ordinal();
        // Ringback repeats until stopped, using the locale-specific cadence, and leaves in-call
        // mode as it is.
        mTones[toneId] = new ToneSequenceDescription(getLocalizedTonesDescriptionSafe(ToneId.values()[toneId]), -1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EBusyTone
        toneId = ToneId.EBusyTone.ordinal();
        // Busy plays five passes and clears in-call mode when done. For IT (500 ms on, 500 ms off)
        // at 8000 Hz that is 8000 × 1000 / 1000 × 5 = 40000 samples.
        mTones[toneId] = new ToneSequenceDescription(getLocalizedTonesDescriptionSafe(ToneId.values()[toneId]), 5, AudioRoutingBehaviour.EUnsetInCallAtEnd);
        ////////////// ToneId.EErrorTone
        toneId = ToneId.EErrorTone.ordinal();
        // Error tone plays three passes of its 500 ms cycle, then clears in-call mode.
        mTones[toneId] = new ToneSequenceDescription(getLocalizedTonesDescriptionSafe(ToneId.values()[toneId]), 3, AudioRoutingBehaviour.EUnsetInCallAtEnd);
        ////////////// ToneId.EDisconnectedTone
        toneId = ToneId.EDisconnectedTone.ordinal();
        // Disconnected plays two passes, then clears in-call mode.
        mTones[toneId] = new ToneSequenceDescription(getLocalizedTonesDescriptionSafe(ToneId.values()[toneId]), 2, AudioRoutingBehaviour.EUnsetInCallAtEnd);
        ////////////// ToneId.EDiallingTone
        toneId = ToneId.EDiallingTone.ordinal();
        // Five 100 ms key pairs followed by 2 s of silence: a 2500 ms cycle.
        ToneDescription[] diallingTone = {
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_STAR_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_7_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_8_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 2*1000),
        };
        // The only sequence that switches in-call mode on when its task starts; it loops until
        // stopped.
        mTones[toneId] = new ToneSequenceDescription(diallingTone, -1, AudioRoutingBehaviour.ESetInCallOnStart);
        ////////////// ToneId.EDiallingProgressTone
        toneId = ToneId.EDiallingProgressTone.ordinal();
        // One pass lasts 100 + 2000 + 5 × 100 + 1000 = 3600 ms and repeats until stopped.
        ToneDescription[] diallingProgressTone = {
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 2000),
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_STAR_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_7_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_8_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 1000),
        };
        mTones[toneId] = new ToneSequenceDescription(diallingProgressTone, -1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EInCallIncomingSMSTone
        toneId = ToneId.EInCallIncomingSMSTone.ordinal();
        // Two 100 ms beeps, each followed by 100 ms of silence, played once: 400 ms in all.
        ToneDescription[] smsTone = {
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, 100),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(smsTone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone0
        toneId = ToneId.EDTMFTone0.ordinal();
        // Each DTMF entry is a 300 ms key pair plus 100 ms of silence, played once. At 8000 Hz
        // that is 2400 + 800 = 3200 samples, or 20 frames of 160 samples.
        ToneDescription[] dtmf0Tone = {
                new ToneDescription(FREQUENCIES_DTMF_0_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf0Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone1
        toneId = ToneId.EDTMFTone1.ordinal();
        ToneDescription[] dtmf1Tone = {
                new ToneDescription(FREQUENCIES_DTMF_1_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf1Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone2
        toneId = ToneId.EDTMFTone2.ordinal();
        ToneDescription[] dtmf2Tone = {
                new ToneDescription(FREQUENCIES_DTMF_2_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf2Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone3
        toneId = ToneId.EDTMFTone3.ordinal();
        ToneDescription[] dtmf3Tone = {
                new ToneDescription(FREQUENCIES_DTMF_3_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf3Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone4
        toneId = ToneId.EDTMFTone4.ordinal();
        ToneDescription[] dtmf4Tone = {
                new ToneDescription(FREQUENCIES_DTMF_4_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf4Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone5
        toneId = ToneId.EDTMFTone5.ordinal();
        ToneDescription[] dtmf5Tone = {
                new ToneDescription(FREQUENCIES_DTMF_5_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf5Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone6
        toneId = ToneId.EDTMFTone6.ordinal();
        ToneDescription[] dtmf6Tone = {
                new ToneDescription(FREQUENCIES_DTMF_6_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf6Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone7
        toneId = ToneId.EDTMFTone7.ordinal();
        ToneDescription[] dtmf7Tone = {
                new ToneDescription(FREQUENCIES_DTMF_7_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf7Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone8
        toneId = ToneId.EDTMFTone8.ordinal();
        ToneDescription[] dtmf8Tone = {
                new ToneDescription(FREQUENCIES_DTMF_8_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf8Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFTone9
        toneId = ToneId.EDTMFTone9.ordinal();
        ToneDescription[] dtmf9Tone = {
                new ToneDescription(FREQUENCIES_DTMF_9_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmf9Tone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneA
        toneId = ToneId.EDTMFToneA.ordinal();
        ToneDescription[] dtmfATone = {
                new ToneDescription(FREQUENCIES_DTMF_A_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfATone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneB
        toneId = ToneId.EDTMFToneB.ordinal();
        ToneDescription[] dtmfBTone = {
                new ToneDescription(FREQUENCIES_DTMF_B_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfBTone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneC
        toneId = ToneId.EDTMFToneC.ordinal();
        ToneDescription[] dtmfCTone = {
                new ToneDescription(FREQUENCIES_DTMF_C_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfCTone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneD
        toneId = ToneId.EDTMFToneD.ordinal();
        ToneDescription[] dtmfDTone = {
                new ToneDescription(FREQUENCIES_DTMF_D_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfDTone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneStar
        toneId = ToneId.EDTMFToneStar.ordinal();
        ToneDescription[] dtmfStarTone = {
                new ToneDescription(FREQUENCIES_DTMF_STAR_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfStarTone, 1, AudioRoutingBehaviour.ENoChange);
        ////////////// ToneId.EDTMFToneHash
        toneId = ToneId.EDTMFToneHash.ordinal();
        ToneDescription[] dtmfHashTone = {
                new ToneDescription(FREQUENCIES_DTMF_POUND_HZ, DTMF_TONE_DURATION),
                new ToneDescription(FREQUENCIES_SILENCE_HZ, 100),
        };
        mTones[toneId] = new ToneSequenceDescription(dtmfHashTone, 1, AudioRoutingBehaviour.ENoChange);
    }

    /**
     * Returns the cadence for ringback, busy, error and disconnected, choosing by mLocale where it
     * differs. Any other id gets null. Because the constructor always assigns a locale, the four
     * handled ids never reach the inner default branches.
     */
    private ToneDescription[] getLocalizedTonesDescriptionSafe(ToneId toneId) {
        ToneDescription[] tone = null;
        switch (toneId) {
        case ERingbackTone:
            switch (mLocale) {
            case IT: {
                float standardRingbackFREQUENCIES_HZ[] = {440f, 480f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardRingbackFREQUENCIES_HZ, 1*1000),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 4*1000),
                };
                tone = toneDescription;
                break;
            }
            case US: {
                // US ringback runs 400 on, 200 off, 400 on, 200 off, then 1800 off. The two
                // silences in a row simply play back to back, giving a 3000 ms cycle.
                float standardRingbackFREQUENCIES_HZ[] = {400f, 450f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardRingbackFREQUENCIES_HZ, 400),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 200),
                        new ToneDescription(standardRingbackFREQUENCIES_HZ, 400),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 200),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 1800),
                };
                tone = toneDescription;
                break;
            }
            case UK: {
                float standardRingbackFREQUENCIES_HZ[] = {440f, 480f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardRingbackFREQUENCIES_HZ, 2*1000),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 4*1000),
                };
                tone = toneDescription;
                break;
            }
            default:
            }
            break;
        case EBusyTone:
            switch (mLocale) {
            case IT: {
                float standardBusyFREQUENCIES_HZ[] = {425f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardBusyFREQUENCIES_HZ, 500),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 500),
                };
                tone = toneDescription;
                break;
            }
            case US: {
                float standardBusyFREQUENCIES_HZ[] = {400f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardBusyFREQUENCIES_HZ, 400),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 400),
                };
                tone = toneDescription;
                break;
            }
            case UK: {
                float standardBusyFREQUENCIES_HZ[] = {480f, 620f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardBusyFREQUENCIES_HZ, 500),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 500),
                };
                tone = toneDescription;
                break;
            }
            default:
            }
            break;
        // Same 250 ms on, 250 ms off cadence for every locale.
        case EErrorTone: {
            float standardErrorFREQUENCIES_HZ[] = {425f};
            ToneDescription[] toneDescription = {
                    new ToneDescription(standardErrorFREQUENCIES_HZ, 250),
                    new ToneDescription(FREQUENCIES_SILENCE_HZ, 250),
            };
            tone = toneDescription;
            break;
            }
        case EDisconnectedTone:
            switch (mLocale) {
            case IT: {
                float standardDisconnectedFREQUENCIES_HZ[] = {425f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardDisconnectedFREQUENCIES_HZ, 500),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 500),
                };
                tone = toneDescription;
                break;
            }
            case US: {
                float standardDisconnectedFREQUENCIES_HZ[] = {400f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardDisconnectedFREQUENCIES_HZ, 400),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 400),
                };
                tone = toneDescription;
                break;
            }
            case UK: {
                float standardDisconnectedFREQUENCIES_HZ[] = {480f, 620f};
                ToneDescription[] toneDescription = {
                        new ToneDescription(standardDisconnectedFREQUENCIES_HZ, 500),
                        new ToneDescription(FREQUENCIES_SILENCE_HZ, 500),
                };
                tone = toneDescription;
                break;
            }
            default:
            }
            break;
        // Only the four ids above are passed in by initTonesSafe.
        default:
        }
        return tone;
    }

    /**
     * One step of a sequence: a duration and the frequencies mixed together during it.
     */
    private static class ToneDescription {
        private float mDurationMs;
        private float[] mFrequenciesHz;         // more than one frequency to be mixed
        private ToneDescription() {
            mDurationMs = 0;
            mFrequenciesHz = null;
        }
        /**
         * The array is kept by reference, so the shared FREQUENCIES_* constants are not copied. A
         * null array makes ToneGenerator emit zero samples for the whole duration.
         */
        public ToneDescription(final float[] frequenciesHz, final float durationMs) {
            mDurationMs = durationMs;
            mFrequenciesHz = frequenciesHz;
        }
        public float getDurationsMs() {
            return mDurationMs;
        }
        public float[] getFrequenciesHz() {
            return mFrequenciesHz;
        }
    }

    /**
     * A tone list plus repetition and routing rules. This is the unit ToneGenerator plays and
     * ToneAudioPlayer acts on.
     */
    private static class ToneSequenceDescription {
        private ToneDescription[] mTones;
        /**
         * -1 means repeat until stopped; any other value is the number of passes ToneGenerator
         * multiplies the sample budget by.
         */
        private int mLoopCounter;
        private AudioRoutingBehaviour mAudioRouting;
        private ToneSequenceDescription() {
            mTones = null;
            mLoopCounter = 0;
        }
        public ToneSequenceDescription(final ToneDescription[] tones, int loopCounter, AudioRoutingBehaviour behaviour) {
            mTones = tones;
            mLoopCounter = loopCounter;
            mAudioRouting = behaviour;
        }
        public int getTonesCounter() {
            // A null list counts as zero tones, which makes the generator finish immediately.
            return (mTones == null) ? 0 : mTones.length;
        }
        public ToneDescription[] getTones() {
            return mTones;
        }
        public boolean isLooped() {
            return mLoopCounter == -1;
        }
        public int getLoopCounter() {
            return mLoopCounter;
        }
        public AudioRoutingBehaviour getAudioRoutingBehaviour() {
            return mAudioRouting;
        }
        /**
         * Length of one pass, the sum of its step durations. For a DTMF entry this is 300 + 100 =
         * 400 ms.
         */
        public float getDurationMs() {
            float durationMs = 0;
            if (mTones != null) {
                for (int toneIndex=0;toneIndex<mTones.length; ++toneIndex) {
                    durationMs += mTones[toneIndex].getDurationsMs();
                }
            }
            return durationMs;
        }
    }

    /**
     * Turns a ToneSequenceDescription into fixed-size PCM frames on demand. It keeps the position
     * within the sequence across getFrame calls, so it must be used from one thread.
     */
    private class ToneGenerator {

        public ToneGenerator(final float sampleRate, final float frameTimeMs, short waveAmplitude) {
            mSampleRate = sampleRate;
            mWaveAmplitude = waveAmplitude;
            // Frame length is truncated to whole samples: 8000 Hz × 20 ms gives 160 samples (320
            // bytes), and 11025 Hz gives 220.5, truncated to 220.
            mFrameSizeSamples = (int)( (sampleRate * frameTimeMs) / 1000 );
            mFrameSizeBytes = mFrameSizeSamples * 2;                            // 16 bit samples
            // Little-endian order so putShort lays out samples in the byte order the 16-bit PCM
            // track reads from a byte array.
            mFrameBuffer = ByteBuffer.allocate(mFrameSizeBytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * Resets all playback counters for mCurrentSequence. It does nothing when there is no
         * sequence, which leaves mLoop false after stop.
         */
        private void initGenerator() {
            if (mCurrentSequence == null)
                return;
            mIsLoopedSequence = mCurrentSequence.isLooped();
            mSequenceDurationMs = mCurrentSequence.getDurationMs();
            mTonesToGenerate = mCurrentSequence.getTonesCounter();
            // The finite sample budget is one pass times the loop counter; for looped sequences it
            // is computed but ignored by getFrame.
            mTotalSamples = (int) (mSampleRate * mSequenceDurationMs / 1000);
            if ( ! mIsLoopedSequence)
                mTotalSamples *= mCurrentSequence.getLoopCounter();
            mCurrentTone = null;
            mCurrentToneIndex = 0;
            mCurrentToneLengthSamples = 0;
            mCurrentToneSamplesCounter = 0;
            mCurrentToneFrequencies = null;
            mSamplesCounter = 0;
            // A sequence with no tones never starts, so the first getFrame returns -1.
            mLoop = mTonesToGenerate > 0;
            // Makes the first getFrame load tone 0 before producing any samples.
            mSwitchTone = true;
        }

        public int getFrameSizeBytes() {
            return mFrameSizeBytes;
        }
        public int getSampleRate() {
            return (int) mSampleRate;
        }
        /**
         * stop runs first so no state from a previous sequence survives into initGenerator.
         */
        public void playTone(final ToneSequenceDescription toneSequenceDescription) {
            stop();

            mCurrentSequence = toneSequenceDescription;
            initGenerator();
        }
        public void stop() {
            mCurrentSequence = null;
            mLoop = false;
        }

        /**
         * Fills frame with up to one frame of samples from the current tone and returns the byte
         * count, which can be 0. It returns -1 when the buffer is null or shorter than a frame, or
         * once the sequence has ended. Callers must write only the returned number of bytes.
         */
        @SuppressWarnings("RedundantCast")
        public int getFrame(final byte[] frame) {
            int maxFrameSizeBytes = -1;
            if ((frame == null) || (frame.length < mFrameSizeBytes) || (mLoop == false))
                return maxFrameSizeBytes;
            maxFrameSizeBytes = 0;
            // Loads the next step; its sample length is also truncated, so 300 ms at 8000 Hz gives
            // 2400 samples.
            if (mSwitchTone) {
                mCurrentTone = mCurrentSequence.getTones()[mCurrentToneIndex];
                mCurrentToneLengthSamples = (int) (mSampleRate * mCurrentTone.getDurationsMs() / 1000);
                mCurrentToneSamplesCounter = 0;
                mCurrentToneFrequencies = mCurrentTone.getFrequenciesHz();
                mSwitchTone = false;
            }
            // cast keeps the Buffer.clear() signature when built with newer JDKs
            ((Buffer) mFrameBuffer).clear();
            // Stops at a full frame, or at the finite sample budget (never for looped sequences),
            // or at the end of the current tone via the break below. A frame therefore never mixes
            // two tones, and a tone's last frame may be short.
            for (int sampleCounter = 0; sampleCounter < mFrameSizeSamples && (mSamplesCounter < mTotalSamples || mIsLoopedSequence); sampleCounter++, mSamplesCounter++, mCurrentToneSamplesCounter++, maxFrameSizeBytes += 2) {
                if (mCurrentToneSamplesCounter < mCurrentToneLengthSamples) {
                    if (mCurrentToneFrequencies == null) {
                        mFrameBuffer.putShort((short) 0);
                    } else {
                        // The phase comes from the per-tone counter, so every step starts its
                        // sines at phase zero.
                        final float time = (mCurrentToneSamplesCounter / mSampleRate) * DOUBLE_PI;
                        float sample = 0;
                        for (int toneIndex = 0; toneIndex < mCurrentToneFrequencies.length; ++toneIndex) {
                            sample += (float) Math.sin(mCurrentToneFrequencies[toneIndex] * time);
                        }
                        // Dividing by the number of frequencies keeps the peak at or below
                        // mWaveAmplitude: two sines summing to 2.0 come out as 2 × 8000 / 2 =
                        // 8000.
                        mFrameBuffer.putShort((short) (sample * mWaveAmplitude / mCurrentToneFrequencies.length));
                    }
                } else
                    break;
            }

            // Only the bytes written this call are copied; the rest of the caller's array keeps
            // stale data.
            System.arraycopy(mFrameBuffer.array(), 0, frame, 0, maxFrameSizeBytes);

            // The budget is spent on a finite sequence, so the next call returns -1.
            if (mSamplesCounter >= mTotalSamples && mIsLoopedSequence == false) {
                mLoop = false;
                mCurrentToneIndex = 0;
                mSwitchTone = true;
            } else {
                if (mCurrentToneSamplesCounter >= mCurrentToneLengthSamples) {
                    // Advances to the next step and wraps to 0 after the last, which starts the
                    // next pass.
                    mCurrentToneIndex = ++mCurrentToneIndex % mTonesToGenerate;
                    mSwitchTone = true;
                }
            }
            return maxFrameSizeBytes;
        }

        /**
         * False once the sequence has finished, after stop, or when it had no tones.
         */
        public boolean isPlaying() {
            return mLoop;
        }

        private ToneSequenceDescription mCurrentSequence;

        private float mSampleRate = 0;
        private short mWaveAmplitude = 0;
        private int mFrameSizeSamples = 0;
        private int mFrameSizeBytes = 0;

        private boolean mIsLoopedSequence = false;
        private float mSequenceDurationMs = 0;
        private long mTotalSamples = 0;

        private int mTonesToGenerate = 0;
        private int mCurrentToneIndex = 0;
        private int mCurrentToneLengthSamples = 0;
        private int mCurrentToneSamplesCounter = 0;
        private float[] mCurrentToneFrequencies = null;
        /**
         * Counts samples across all tones and passes, and is compared with mTotalSamples.
         */
        private int mSamplesCounter = 0;
        private boolean mLoop = false;
        private boolean mSwitchTone = false;

        private ToneDescription mCurrentTone = null;

        private ByteBuffer mFrameBuffer;
    }

    /**
     * What a tone task does to in-call mode: nothing, enable it before playback, or disable it
     * after playback ends or is cancelled.
     */
    private enum AudioRoutingBehaviour {
        ENoChange,
        ESetInCallOnStart,
        EUnsetInCallAtEnd,

    }

    /**
     * One playback of one ToneId. It is created and submitted on the main thread, renders audio in
     * doInBackground, and restores in-call mode in cleanup.
     */
    private class ToneAudioPlayer extends AsyncTaskWrapper<Void, Void, Void> {

        private ToneAudioPlayer(ToneId toneId) {
            mToneId = toneId;
            // The sequence is taken from the table when the player is constructed, so the tone to
            // play is fixed at that point.
            mToneSequenceDescription = mTones[toneId.ordinal()];
            // Submitting from the constructor means creating a ToneAudioPlayer is what starts the
            // tone.
            this.runOnExecutor(PLAY_TONE_TASKS_EXECUTOR);
        }

        public ToneId getTone() {
            return mToneId;
        }

        /**
         * Starts true at construction, before doInBackground runs, and turns false only in
         * cleanup.
         */
        public boolean isPlaying() {
            return mIsPlaying;
        }

        private boolean shouldSetInCallModeOnStart() {
            return CommonUtils.equals(mToneSequenceDescription.getAudioRoutingBehaviour(), AudioRoutingBehaviour.ESetInCallOnStart);
        }

        /**
         * True for busy, error and disconnected; drives both cleanup and isPlayingCallEndTone.
         */
        public boolean shouldSetInCallModeOnEnd() {
            return CommonUtils.equals(mToneSequenceDescription.getAudioRoutingBehaviour(), AudioRoutingBehaviour.EUnsetInCallAtEnd);
        }

        @Override
        protected void onPreExecute() {
            // In-call mode is switched on before the background work begins, so the dialling tone
            // is routed as in-call audio from its first frame.
            if (shouldSetInCallModeOnStart())
                InCallHandler.getInstance().setInCallMode(true);
            return;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Normal completion and cancellation share the same cleanup.
            cleanup();
        }

        @Override
        protected void onCancelled() {
            cleanup();
        }

        private void cleanup() {
            // Clearing the flag lets a later playTone for the same id start a new player instead
            // of being skipped.
            mIsPlaying = false;
            // A newer player that set in-call mode on start keeps it; this end must not clear it.
            if (shouldSetInCallModeOnEnd() && !(mToneAudioPlayer != null && mToneAudioPlayer != this && mToneAudioPlayer.shouldSetInCallModeOnStart()))
                InCallHandler.getInstance().setInCallMode(false);
            return;
        }

        /**
         * Builds the generator and track, pumps frames until the generator reports the end or the
         * task is cancelled, then tears the track down. Every failure is logged and swallowed, and
         * the task always returns null.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            AudioTrack audioTrack = null;
            try {

                // Cancellation is checked between each setup step so a quickly replaced tone does
                // not open an audio track.
                if (isCancelled())
                    return null;

                if (DEBUG) Logger.logd(this, "doInBackground():mToneId(%s)", mToneId);

                ToneGenerator toneGenerator = new ToneGenerator(mSampleRate, FRAME_TIME_MS, WAVE_AMPLITUDE);
                toneGenerator.playTone(mToneSequenceDescription);
                int frameSize = toneGenerator.getFrameSizeBytes();
                if (isCancelled())
                    return null;

                // The minimum size is rounded up to whole frames. For example, a minimum of 1000
                // bytes with 320-byte frames becomes 1000 + (320 − 40) = 1280 bytes, and then 5120
                // bytes after the ×4 below.
                int minBufferSize = AudioTrack.getMinBufferSize(toneGenerator.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minBufferSize % frameSize != 0)
                    minBufferSize += frameSize - minBufferSize % frameSize;
                // Four times the rounded minimum gives headroom so the generator does not underrun
                // the track.
                minBufferSize *= 4;

                audioTrack = new AudioTrack(mStreamType, toneGenerator.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                if (isCancelled())
                    return null;

                // Without an initialized track nothing is played, and the finally block only
                // releases it.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    byte[] pcmFrame = new byte[frameSize];
                    long writtenSamples = 0;
                    audioTrack.play();

                    int bytesInFrame;
                    // Looped sequences leave this loop only through cancellation, because getFrame
                    // never returns -1 for them. Stream-mode writes block until queued, which
                    // paces generation to playback.
                    for (;;) {
                        if (isCancelled())
                            break;
                        else if ((bytesInFrame = toneGenerator.getFrame(pcmFrame)) < 0)
                            break;
                        audioTrack.write(pcmFrame, 0, bytesInFrame);
                        // Mono 16-bit means two bytes per sample. This total is what the playback
                        // head must reach before a finite tone is treated as fully heard, polled
                        // every 20 ms below.
                        writtenSamples += bytesInFrame / 2;
                    }
                    // A tone that ended normally plays out what is still queued before release.
                    while (!isCancelled() && audioTrack.getPlaybackHeadPosition() < writtenSamples)
                        SystemClock.sleep((long) FRAME_TIME_MS);
                }
            } catch (Throwable t) {
                // Errors are logged rather than rethrown, so the task still completes and cleanup
                // still runs.
                Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(t));
            } finally {
                try {
                    // Pause and flush discard any queued audio before stop, so a cancelled tone
                    // does not keep sounding.
                    if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.stop();
                    }
                } catch (Throwable t) {
                    Logger.loge(this, "doInBackground():finally():%s", StackTraceUtil.printStackTrace(t));
                }
                // Release sits outside the inner try so it still happens when pause, flush or stop
                // throws.
                if (audioTrack != null) audioTrack.release();
                if (DEBUG) Logger.logd(this, "doInBackground():mToneId(%s)=>exit", mToneId);
            }
            return null;
        }

        private final ToneId mToneId;
        private final ToneSequenceDescription mToneSequenceDescription;
        private boolean mIsPlaying = true;
    }

    ////////////////////////////////////////////

    private static class SingletonHolder {
        /**
         * Class initialization builds the instance exactly once, on the first getInstance call.
         */
        public static final TonePlayer INSTANCE = new TonePlayer();
    }

    /**
     * Every ToneAudioPlayer is submitted here; it is created with AsyncTask.createSerialExecutor.
     */
    public static final Executor PLAY_TONE_TASKS_EXECUTOR = AsyncTask.createSerialExecutor();

    /**
     * The most recent player, or null after stop. It is read and written on the main thread, and
     * cleanup compares against it to decide whether to leave in-call mode on.
     */
    private ToneAudioPlayer mToneAudioPlayer;
    /**
     * Indexed by ToneId ordinal and filled once by initTonesSafe.
     */
    private ToneSequenceDescription[] mTones;

    /**
     * 2π in float, used to turn sample time into sine phase.
     */
    private final float DOUBLE_PI = 2.0f * 3.14159265f;
    /**
     * Sets both the generator frame length and the polling interval while a finished tone drains.
     */
    private final float FRAME_TIME_MS = 20.0f;
    /**
     * Peak sample value, about 24% of the 16-bit range (8000 of 32767).
     */
    private final short WAVE_AMPLITUDE = 8000;
    /**
     * Key-pair length for every DTMF entry, in milliseconds.
     */
    private final int DTMF_TONE_DURATION = 300;

    private final int mStreamType;
    private final float mSampleRate;
    private final ToneLocale mLocale;

    /**
     * Null marks a silent step; ToneGenerator writes zeros for it.
     */
    private final float FREQUENCIES_SILENCE_HZ[] = null;
    /**
     * Each DTMF key mixes one high and one low frequency, the pair kept in a single two-element
     * array.
     */
    private final float FREQUENCIES_DTMF_9_HZ[] = {1477f, 852f};
    private final float FREQUENCIES_DTMF_7_HZ[] = {1209f, 852f};
    private final float FREQUENCIES_DTMF_8_HZ[] = {1336f, 852f};
    private final float FREQUENCIES_DTMF_STAR_HZ[] = {1209f, 941f};
    private final float FREQUENCIES_DTMF_POUND_HZ[] = {1477f, 941f};

    private final float FREQUENCIES_DTMF_0_HZ[] = {1336f, 941f};
    private final float FREQUENCIES_DTMF_1_HZ[] = {1209f, 697f};
    private final float FREQUENCIES_DTMF_2_HZ[] = {1336f, 697f};
    private final float FREQUENCIES_DTMF_3_HZ[] = {1477f, 697f};
    private final float FREQUENCIES_DTMF_4_HZ[] = {1209f, 770f};
    private final float FREQUENCIES_DTMF_5_HZ[] = {1336f, 770f};
    private final float FREQUENCIES_DTMF_6_HZ[] = {1477f, 770f};
    private final float FREQUENCIES_DTMF_A_HZ[] = {1633f, 697f};
    private final float FREQUENCIES_DTMF_B_HZ[] = {1633f, 770f};
    private final float FREQUENCIES_DTMF_C_HZ[] = {1633f, 852f};
    private final float FREQUENCIES_DTMF_D_HZ[] = {1633f, 941f};

}
