/*
 * Records raw PCM audio into a WAV file on a background thread, driven from the main thread
 * through a singleton. start() stops any earlier session, then creates a Recorder thread that
 * writes a 44-byte header with zeroed sizes, appends AudioRecord reads to the file and, once the
 * loop ends, patches the two size fields in place. stop() clears the shared recording flag and
 * joins that thread, so it blocks the main thread until the file is finished. The listener hears
 * true when capture begins and false when a session ends, both posted to the main thread.
 */
package it.rentaria.commons.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;

import it.rentaria.commons.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raw audio recorder that saves recorded content as wav
 */
public class WavAudioRecorder {
    //region Constructors

    public static WavAudioRecorder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //endregion

    //region Members

    private Recorder mRecorder;
    private WavAudioRecorderListener mListener;

    //endregion

    //region Accessors

    public boolean isRecording() throws Throwable {
        // mRecorder is only set and cleared on the main thread; it stays non-null after the thread
        // ends on its own until stop() or start() clears it.
        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call isRecording() out of main thread");
        else
            return (mRecorder != null);
    }

    //endregion

    //region Methods

    public void stop() throws Throwable {
        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call stop() out of main thread");

        try {
            // join() waits until run() has closed the stream, patched the header and posted its
            // false callback, so the file is complete when stop() returns.
            if (isRecording()) {
                mRecorder.stopRecording();
                mRecorder.join();
            }
        } catch (Throwable t) {
            // Failures are logged, not rethrown; the finally still drops the recorder so it counts
            // as stopped either way.
            Logger.loge(this, "stop():%s", t.getMessage());
        } finally {
            mRecorder = null;
        }
    }

    public void start(int source, int sampleRateHz, int channelConfig, int pcmEncoding, File outputFile, WavAudioRecorderListener listener
    ) throws Throwable {
        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call start() out of main thread");

        // Stopping before mListener is replaced lets the previous thread's final false callback
        // pick up the previous listener.
        stop();
        try {
            mListener = listener;
            // Creating the Recorder also starts its thread.
            mRecorder = new Recorder(source, sampleRateHz, channelConfig, pcmEncoding, outputFile);
        } catch (Throwable t) {
            Logger.loge(this, "start():%s", t.getMessage());
            mRecorder = null;

            // in case of exception stopped signal is raised at once
            if (mListener != null) {
                // On this path the false callback runs directly on the calling main thread instead
                // of being posted.
                mListener.onAudioRecorderStatusChanged(false);
                mListener = null;
            }
        }
    }

    //endregion

    //region Singleton holder

    private static class SingletonHolder {
        /**
         * The JVM initializes this holder once, on the first getInstance() call, so the instance
         * is built lazily and only once.
         */
        static final WavAudioRecorder INSTANCE = new WavAudioRecorder();
    }

    //endregion

    //region Listener

    public interface WavAudioRecorderListener {
        /**
         * Called on main thread when recorder is started ( y == true ) and stopped ( y == false )
         */
        void onAudioRecorderStatusChanged(boolean y);
    }

    //endregion

    //region Recorder

    @SuppressLint("MissingPermission")
    private class Recorder extends Thread {
        //region Constructors

        private Recorder(int source, int sampleRateHz, int channelConfig, int pcmEncoding, File outputFile) {
            mSource = source;
            mSampleRateHz = sampleRateHz;
            mChannelConfig = channelConfig;
            mPcmEncoding = pcmEncoding;
            mOutputFile = outputFile;
            // Starts true so run() proceeds; stopRecording() clears it from the main thread, and
            // the AtomicBoolean makes that write visible to the recorder thread.
            mRecording = new AtomicBoolean(true);

            // The thread starts only after every field above is assigned, so run() sees the full
            // configuration.
            start();
        }

        //endregion

        //region Members

        private int mSource;
        private int mSampleRateHz;
        private int mChannelConfig;
        private int mPcmEncoding;
        private File mOutputFile;
        private AtomicBoolean mRecording;

        //endregion

        //region Helpers

        private void postStatusCallback(final boolean y) {
            final WavAudioRecorderListener listener = mListener;
            Application.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The listener is taken when the callback is posted, so it is the one of this
                    // session.
                    if (listener != null)
                        listener.onAudioRecorderStatusChanged(y);
                }
            });
        }

        //endregion

        //region Control methods

        private void stopRecording() {
            mRecording.set(false);
        }

        //endregion

        //region WAV methods

        private void writeWavHeader(OutputStream outputStream) throws Throwable {
            // Only mono and stereo input configs are accepted; any other value throws, run() logs
            // it, and the file is then deleted because no bytes were read.
            short channels;
            switch (mChannelConfig) {
                case AudioFormat.CHANNEL_IN_MONO:
                    channels = 1;
                    break;
                case AudioFormat.CHANNEL_IN_STEREO:
                    channels = 2;
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unacceptable mChannelConfig(%d)", mChannelConfig));
            }

            short bitDepth;
            switch (mPcmEncoding) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    bitDepth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_16BIT:
                    bitDepth = 16;
                    break;
                // Float samples are 32 bits and also switch the header's format code to 3.
                case AudioFormat.ENCODING_PCM_FLOAT:
                    bitDepth = 32;
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unacceptable mPcmEncoding(%d)", mPcmEncoding));
            }

            // Fourteen bytes hold the five little-endian fmt fields, 2 + 4 + 4 + 2 + 2. Example:
            // mono, 44100 Hz, 16-bit gives byte rate 1 * 44100 * 16 / 8 = 88200 and block align 2.
            ByteBuffer wavBuffer = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
            wavBuffer.putShort(channels) // channels
                    .putInt(mSampleRateHz) // sample rate
                    .putInt(channels * mSampleRateHz * bitDepth / 8) // byte rate
                    .putShort((short) (channels * bitDepth / 8)) // block align
                    .putShort(bitDepth); // bits per sample

            byte[] buffer = wavBuffer.array();

            // Both size fields stay zero because the length is unknown until recording ends;
            // updateWavHeader() fills them at offsets 4 and 40, and samples begin at offset 44.
            byte[] wav44HeaderArray = new byte[]{
                    'R', 'I', 'F', 'F', // first chunk (CK)
                    0x00, 0x00, 0x00, 0x00, // CK size ( file size - 8 )
                    'W', 'A', 'V', 'E', // CK Service ID

                    // header for the "fmt " sub-chunk
                    'f', 'm', 't', ' ', // sub-chunk ID
                    0x10, 0x00, 0x00, 0x00, // sub-chunk size ( 16 )
                    (byte) (mPcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 0x03 : 0x01), 0x00, // audio format ( PCM = 0x0001, IEEE float = 0x0003 )
                    buffer[0], buffer[1], // channels
                    buffer[2], buffer[3], buffer[4], buffer[5], // sample rate
                    buffer[6], buffer[7], buffer[8], buffer[9], // byte rate
                    buffer[10], buffer[11], // block align
                    buffer[12], buffer[13], // bits per sample

                    // header for the "data" sub-chunk
                    'd', 'a', 't', 'a', // sub-chunk ID
                    0x00, 0x00, 0x00, 0x00 // sub-chunk size ( file size - 44 )
            };

            outputStream.write(wav44HeaderArray);
        }

        private void updateWavHeader(int fileSize /* at the moment it hasn't an updated header */) throws Throwable {
            ByteBuffer updateBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // Example: a 88244-byte file gets RIFF size 88236 and data size 88200, the 44 header
            // bytes excluded.
            updateBuffer.putInt(fileSize - 8).putInt(fileSize - 44);
            byte[] buffer = updateBuffer.array();

            RandomAccessFile randomAccessFile = null;
            try {
                // update file
                randomAccessFile = new RandomAccessFile(mOutputFile, "rw");
                // Set file size ( at position 4 for contents of buffer[0], buffer[1], buffer[2], buffer[3] )
                randomAccessFile.seek(4);
                randomAccessFile.write(buffer, 0, 4);
                // Set data size ( at position 40 for contents of buffer[4], buffer[5], buffer[6], buffer[7] )
                randomAccessFile.seek(40);
                randomAccessFile.write(buffer, 4, 4);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }

        //endregion

        //region All others

        private void onRecordComplete() {
            // Size is shown in MiB (bytes divided by 2^20), or 0 when the file has already been
            // deleted.
            Logger.logd(this,
                    "onRecordComplete():output file size is %.2f Mb",
                    mOutputFile.exists()
                            ? (float) (mOutputFile.length() / Math.pow(2, 20))
                            : 0f);

            // signaling that recording session is finished
            postStatusCallback(false);
        }

        //endregion

        @Override
        public void run() {
            AudioRecord record = null;
            BufferedOutputStream stream = null;
            long totalBytesRead = 0;

            try {
                // Each check before capture honours a stop() that arrived during setup and ends
                // the session with the false callback.
                if (!mRecording.get()) {
                    onRecordComplete();
                    return;
                }

                if (!mOutputFile.exists())
                    mOutputFile.createNewFile();
                stream = new BufferedOutputStream(new FileOutputStream(mOutputFile));

                // From here the file exists, so an early stop deletes it; the finally block still
                // closes the stream.
                if (!mRecording.get()) {
                    mOutputFile.delete();
                    onRecordComplete();
                    return;
                }

                writeWavHeader(stream);

                if (!mRecording.get()) {
                    mOutputFile.delete();
                    onRecordComplete();
                    return;
                }

                // An unsupported parameter set yields a negative error code here, which makes the
                // array allocation below throw into the catch.
                int minBufferSize = AudioRecord.getMinBufferSize(mSampleRateHz, mChannelConfig, mPcmEncoding);
                // The AudioRecord gets twice the minimum internal buffer while each read takes one
                // minimum-sized chunk, half of it.
                int bufferSize = 2 * minBufferSize;

                byte[] audioData = new byte[minBufferSize];
                record = new AudioRecord(
                        mSource,
                        mSampleRateHz,
                        mChannelConfig,
                        mPcmEncoding,
                        bufferSize
                );

                record.startRecording();
                // true is posted only after every setup step has succeeded and capture has begun.
                postStatusCallback(true);

                int nTotalff = (int) (4 * Math.pow(2, 30) - bufferSize);
                // Ends when stop() clears the flag, when a read returns zero or a negative error
                // code, or when the byte total passes nTotalff; the flag is checked only between
                // reads, so stop() waits for at most one read.
                while (mRecording.get()) {
                    int numberOfBytesRead = record.read(audioData, 0, minBufferSize);
                    if (numberOfBytesRead > 0) {
                        stream.write(audioData, 0, numberOfBytesRead);

                        totalBytesRead += numberOfBytesRead;
                        if (totalBytesRead > nTotalff) {
                            Logger.loge(this, "run():4Gb limit reached");
                            break;
                        }
                    } else {
                        Logger.loge(this, "run():unexpected data read(%d)", numberOfBytesRead);
                        break;
                    }
                }

                // Released here and set to null so the finally skips it; only error paths reach
                // the finally with a live record.
                try {
                    record.stop();
                } catch (Throwable t) {
                    // ignore
                }
                record.release();
                record = null;
            } catch (Throwable t) {
                Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(t));
            } finally {
                if (record != null) {
                    try {
                        record.stop();
                    } catch (Throwable t) {
                        // ignore
                    }
                    record.release();
                }

                // Flushing and closing here puts every buffered sample on disk before the file
                // length is measured below.
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }

            int fileSize = (int) mOutputFile.length();
            try {
                // A session with no samples read or an empty file is removed rather than kept as a
                // header-only WAV; otherwise the measured length is used to patch the header.
                if (totalBytesRead == 0 || fileSize == 0)
                    mOutputFile.delete(); // no content
                else
                    updateWavHeader(fileSize); // update header
            } catch (Throwable t) {
                // A file whose header could not be patched is deleted.
                mOutputFile.delete();
                Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(t));
            }

            // The early returns call onRecordComplete() themselves; this call covers the normal
            // and logged-error paths.
            onRecordComplete();
        }
    }

    //endregion
}
