/*
 * Wraps Android AudioRecord and AudioTrack for 16-bit mono PCM capture and playback in 10 ms
 * frames, exchanging each frame through two fixed direct ByteBuffers. Recording goes
 * InitRecording, then StartRecording, then repeated RecordAudio, then StopRecording, and playback
 * follows the same sequence with the play methods. Start fails until Init has succeeded, and Stop
 * releases the device and resets the flags so the whole sequence can run again. Recorder state is
 * guarded by _recLock and player state by _playLock. InitPlayback also takes _recLock to attach
 * echo, gain and noise effects to the recorder, so those effects appear only when InitRecording
 * has already succeeded.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Process;
import android.os.SystemClock;

import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is responsible to open/close the audio device
 * used for recording and playback.
 */
public class JNIAudioDevice {

	/**
	 * the duration of a sample frame in msecs
	 */
	private static final int FRAME_TIME_MS = 10; 

	/**
	 * Static and initially true, so every instance logs its detailed debug lines unless this is
	 * changed.
	 */
	private static boolean _debug = true;

	/**
	 * With 3 attempts the init loops check the state at most three times and sleep twice, waiting
	 * about 200 ms in the worst case.
	 */
	private final int MAX_INITIALIZATION_CHECK_ATTEMPTS = 3;
	private final long INITIALIZATION_CHECK_INTERVAL_MS = 100L;

	/**
	 * Overwritten by every constructor call, so stopSession acts only on the most recently created
	 * instance.
	 */
	private static JNIAudioDevice _instance = null;
	
	/**
	 * Set only after the platform object reports STATE_INITIALIZED, and cleared again by the
	 * matching Stop method.
	 */
	private boolean _recorderInitialized = false;
	private boolean _playerInitialized = false;

	private AudioTrack _audioTrack = null;
	private AudioRecord _audioRecord = null;

	/**
	 * Bound to the recorder's audio session: created in setRecorderAudioEffects and disabled,
	 * released and nulled in releaseRecorderAudioEffects.
	 */
	private AudioEffect _aecEffect = null;
	private AudioEffect _agcEffect = null;
	private AudioEffect _nsEffect = null;

	/**
	 * _playLock guards the AudioTrack and the playback counters; _recLock guards the AudioRecord,
	 * the effects and the capture counters.
	 */
	private final ReentrantLock _playLock = new ReentrantLock();
	private final ReentrantLock _recLock = new ReentrantLock();
	
	/**
	 * When true, the next PlayAudio or RecordAudio raises its calling thread to urgent-audio
	 * priority; Stop sets it true again so the thread of the next session is raised too.
	 */
	private boolean _doPlayInit = true;
	private boolean _doRecInit = true;
	private boolean _isRecording = false;
	private boolean _isPlaying = false;
	
	private int _bufferedRecSamples = 0;
	/**
	 * Samples written but not yet played, kept up to date in PlayAudio by comparing successive
	 * playback head positions held in _playPosition.
	 */
	private int _bufferedPlaySamples = 0;
	private int _playPosition = 0;
	
	private int _frameSizeSamples = 0;
	private int _frameSizeBytes = 0;
	private int _recBufSizeBytes = 0;

	/**
	 * Warm-up limit and count for the first RecordAudio read after a (re)start; they are kept
	 * after StopRecording so the final log line can report them.
	 */
	private int _maxSkippedBuffers = 0;
	private int _skippedBuffers = 0;
	
	/**
	 * Counts reads since the last StopRecording; a value of 0 makes the next RecordAudio run the
	 * warm-up skip loop.
	 */
	private int _samplerReadCounter = 0;
	
	private Context _context = null;
	private AudioManager _audioManager = null;
	
	/**
	 * Both direct buffers hold 960 bytes, and PlayAudio and RecordAudio always move the whole 960
	 * bytes, so a frame's lengthInBytes must not exceed this.
	 */
	private ByteBuffer _playBuffer = null;
	private ByteBuffer _recBuffer = null;

	/**
	 * Heap copies of the direct buffers, because the AudioTrack.write and AudioRecord.read calls
	 * used here take byte arrays.
	 */
	private byte[] _tempBufPlay = null;
	private byte[] _tempBufRec = null;

	/**
	 * The instance is registered in _instance before the buffers are allocated; an allocation
	 * failure is only logged and leaves the buffers null.
	 */
	JNIAudioDevice() {
		 try {
			_instance = this;

			int bufLen = 960;
			//playbuffer and recbuffer are direct buffers
			_playBuffer = ByteBuffer.allocateDirect(bufLen);
			_recBuffer = ByteBuffer.allocateDirect(bufLen);

			_tempBufPlay = new byte[bufLen];
			_tempBufRec = new byte[bufLen];
		} catch (Exception e) {
			Logger.loge(this, "JNIAudioDevice():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	/**
	 * Returns an estimate of the recorder's buffered samples, or -1 on failure. It always releases
	 * and recreates the AudioRecord, except when one is already initialized.
	 */
	private int InitRecording(int audioSource, int sampleRate) {
		_recLock.lock();

		// Repeated calls are no-ops that return the estimate from the first successful call.
		if (_recorderInitialized) {
			if (_debug)
				Logger.logd(this, "InitRecording():skipped as already initialized");
			_recLock.unlock();
			return _bufferedRecSamples;
		}

		_maxSkippedBuffers = 0;
		_skippedBuffers = 0;

		// getMinBufferSize reports unsupported parameters with negative error codes, which the
		// next check rejects.
		int recBufMinSizeBytes = AudioRecord.getMinBufferSize(
				sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (recBufMinSizeBytes<0) {
			Logger.loge(this, "InitRecording():unexpected minRecBufSize(%d) using sampleRate(%d)", recBufMinSizeBytes, sampleRate);
			_recLock.unlock();
			return -1;
		}

		//hardware sampler latency
		int recSamplerHardwareLatencyMs = (recBufMinSizeBytes * 1000) / (sampleRate * 2);

		//compute the size of a single frame packet in bytes
		_frameSizeSamples = (sampleRate * FRAME_TIME_MS)/1000;//(e.g. samplingFreq=8000,frameTime=10,=>framesize=80)
		// Example at 8000 Hz with a 640-byte minimum: the latency is 640*1000/16000 = 40 ms, a
		// frame is 80 samples or 160 bytes, 640 is already a multiple of 160, so _recBufSizeBytes
		// becomes 1280.
		_frameSizeBytes = _frameSizeSamples * 2;

		//the recorder buffer is twice a multiple of _frameSizeBytes
		int recBufSizeBytes = recBufMinSizeBytes;
		// Rounds up to a whole number of frames, e.g. a 700-byte minimum with 160-byte frames adds
		// 160-60 = 100 bytes, giving 800.
		if (0!=(recBufMinSizeBytes % _frameSizeBytes))
			recBufSizeBytes += _frameSizeBytes - (recBufMinSizeBytes % _frameSizeBytes);

		_recBufSizeBytes = 2 * recBufSizeBytes;

		// Latencies above 128 ms are halved before scaling; continuing the 8000 Hz example, 8 * 40
		// gives 320 samples. sampleRate/1000 truncates, so 44100 Hz scales by 44.
		_bufferedRecSamples = (sampleRate/1000) * (recSamplerHardwareLatencyMs<=128?recSamplerHardwareLatencyMs:recSamplerHardwareLatencyMs/2);
		if (_debug) {
			Logger.logd(this, "InitRecording():sampleRate(%d),audioSource(%d),minRecBufSize(%d),_recBufSizeBytes(%d),samplerLatencyMs(%d),_bufferedRecSamples(%d)"
			, sampleRate
			, audioSource
			, recBufMinSizeBytes
			, _recBufSizeBytes
			, recSamplerHardwareLatencyMs
			, _bufferedRecSamples
			);
		}

		// Effects belong to the old recorder's session and must go before that recorder is
		// released and replaced.
		releaseRecorderAudioEffects();
		
		if (null!=_audioRecord) {
			_audioRecord.release();
			_audioRecord = null;
		}

		int initializationCheckAttempts = MAX_INITIALIZATION_CHECK_ATTEMPTS;
		try {
			_audioRecord = new AudioRecord(audioSource, sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, _recBufSizeBytes);
		} catch (Exception e) {
			if (null!=_audioRecord) {
				_audioRecord.release();
				_audioRecord = null;
			}
			Logger.loge(this, "InitRecording():%s", StackTraceUtil.printStackTrace(e));
			_recLock.unlock();
			return -1;
		}

		while (true) {
			_recorderInitialized = _audioRecord.getState()==AudioRecord.STATE_INITIALIZED; 
			// The pre-decrement counts this check, so the loop checks three times with two sleeps
			// in between.
			if (_recorderInitialized || --initializationCheckAttempts<=0)
				break;
			try {
				Thread.sleep(INITIALIZATION_CHECK_INTERVAL_MS);
			} catch (Throwable e) {
				;//don't care
			}
		}
		// On failure the half-built recorder is released and _recorderInitialized stays false, so
		// StartRecording and setRecorderAudioEffects will refuse to run.
		if (!_recorderInitialized) {
			Logger.loge(this, "InitRecording():_audioRecord is not initialized as its state is %d", _audioRecord.getState());
			_audioRecord.release();
			_audioRecord = null;
			_recLock.unlock();
			return -1;
		}
		if (_debug) {
			// Success on the first check leaves the counter at 3, which gives 3-3+1 = 1.
			int checkAttempts = MAX_INITIALIZATION_CHECK_ATTEMPTS-initializationCheckAttempts+1;
			Logger.logd(this, "InitRecording()=>OK at checkAttempt(%d)", checkAttempts);
		}

		_recLock.unlock();
		return _bufferedRecSamples;
	}
	
	/**
	 * Returns 0 if recording is already running or has just started, and -1 if the recorder is not
	 * initialized or startRecording throws.
	 */
	private int StartRecording() {
		_recLock.lock();

		if (_isRecording) {
			if (_debug)
				Logger.logd(this, "StartRecording():skipped as it is already recording");
			_recLock.unlock();
			return 0;
		}
		
		if (!_recorderInitialized) {
			Logger.loge(this, ".StartRecording():unexpected condition as recorder is not initialized");
			_recLock.unlock();
			return -1;
		}

		try {
			_audioRecord.startRecording();
		} catch (Exception e) {
			Logger.loge(this, "StartRecording():%s", StackTraceUtil.printStackTrace(e));
			_recLock.unlock();
			return -1;
		}
		
		_isRecording = true;

		if (_debug)
			Logger.logd(this, "StartRecording():OK");
		
		_recLock.unlock();
		return 0;
	}

	/**
	 * Unlike InitRecording, success returns 0 rather than a sample estimate.
	 */
	private int InitPlayback(int streamType,int sampleRate) {
		_playLock.lock();

		if (_playerInitialized) {
			if (_debug)
				Logger.logd(this, "InitPlayback():skipped as it is already initialized");
			_playLock.unlock();
			return 0;
		}
		
		int playBufMinSizeBytes = AudioTrack.getMinBufferSize(
				sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (playBufMinSizeBytes<0) {
			Logger.loge(this, "InitPlaying():unexpected minPlayBufSize(%d) using sampleRate(%d)", playBufMinSizeBytes, sampleRate);
			_playLock.unlock();
			return -1;
		}
		
		//compute the hardware buffer latency taking a temporary minimum value
		int playBufHardwareLatencyMin = 92; 
		// Hardware latency in ms for 16-bit mono. The > 0 test in the next line prevents dividing
		// by zero when the minimum is very small.
		int playBufHardwareLatency = (playBufMinSizeBytes * 1000) / (sampleRate * 2);
		// Example at 16000 Hz with a 1280-byte minimum: the latency is 40 ms, below 92, so the
		// buffer grows to 1280*92/40 = 2944 bytes. With 320-byte frames it is then rounded up to
		// 3200.
		if (playBufHardwareLatency<playBufHardwareLatencyMin && playBufHardwareLatency>0) {
			//enlarge the buffer so the hardware latency is at least playBufHardwareLatencyMin
			int adjustedMinPlayBufSize = (playBufMinSizeBytes * playBufHardwareLatencyMin) / playBufHardwareLatency;
			if (_debug)
				Logger.logd(this, "InitPlayback():adjusted minPlayBufSize: was (%d)=>adjustedMinPlayBufSize(%d)", playBufMinSizeBytes, adjustedMinPlayBufSize);
			playBufMinSizeBytes = adjustedMinPlayBufSize;
		}

		//compute the size of a single frame packet in bytes
		int frameSizeBytes = (sampleRate/1000) * 2 * FRAME_TIME_MS;
		//the play buffer size is a multiple of frameSizeBytes
		int playBufSizeBytes = playBufMinSizeBytes;
		if (0!=(playBufMinSizeBytes % frameSizeBytes))
			playBufSizeBytes += frameSizeBytes - (playBufMinSizeBytes % frameSizeBytes);

		// A new track starts with its playback head at 0, so the tracking counters restart from 0
		// too.
		_bufferedPlaySamples = 0;
		_playPosition = 0;

		if (_debug) {
			Logger.logd(this, "InitPlaying():sampleRate(%d),streamType(%d),minPlayBufSize(%d),playBufSize(%d),playerLatencyMs(%d),_bufferedPlaySamples(%d)"
			, sampleRate
			, streamType
			, playBufMinSizeBytes
			, playBufSizeBytes
			, playBufHardwareLatency
			, _bufferedPlaySamples
			);
		}
		
		if (null!=_audioTrack) {
			_audioTrack.release();
			_audioTrack = null;
		}

		int initializationCheckAttempts = MAX_INITIALIZATION_CHECK_ATTEMPTS;
		try {
			_audioTrack = new AudioTrack(streamType, 
					sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					playBufSizeBytes,
					AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			if (null!=_audioTrack) {
				_audioTrack.release();
				_audioTrack = null;
			}
			Logger.loge(this, "InitPlaying():%s", StackTraceUtil.printStackTrace(e));
			_playLock.unlock();
			return -1;
		}

		while (true) {
			_playerInitialized = _audioTrack.getState()==AudioTrack.STATE_INITIALIZED;
			if (_playerInitialized || --initializationCheckAttempts<=0)
				break;
			try {
				Thread.sleep(INITIALIZATION_CHECK_INTERVAL_MS);
			} catch (Exception e) {
				;//don't care
			}
		}
		if (!_playerInitialized) {
			Logger.loge(this, "InitPlayback():_audioTrack is not initialized as its state is %d", _audioTrack.getState());
			_audioTrack.release();
			_audioTrack = null;
			_playLock.unlock();
			return -1;
		}

		// The lock order is always _playLock then _recLock here. The effects attach only if the
		// recorder is already initialized, otherwise setRecorderAudioEffects returns without doing
		// anything.
		_recLock.lock();
		try {
			setRecorderAudioEffects();//we can try to set some audioeffects for best audio quality
		} finally {
			_recLock.unlock();
		}
		_playerInitialized = true;

		if (_debug) {
			int checkAttempts = MAX_INITIALIZATION_CHECK_ATTEMPTS-initializationCheckAttempts+1;
			Logger.logd(this, "InitPlayback()=>OK at checkAttempt(%d)", checkAttempts);
		}
		
		_playLock.unlock();
		return 0;
	}

	/**
	 * Returns 0 if already playing or if play() succeeds, and -1 if the player is not initialized
	 * or play() throws.
	 */
	private int StartPlayback() {
		_playLock.lock();
		
		if (_isPlaying) {
			if (_debug)
				Logger.logd(this, "StartPlayback():skipped as alread playing");
			_playLock.unlock();
			return 0;
		}

		if (!_playerInitialized) {
			Logger.loge(this, ".StartPlayback():unexpected condition as player is not initialized");
			_playLock.unlock();
			return -1;
		}
		
		try {
			_audioTrack.play();
		} catch (Exception e) {
			Logger.loge(this, "StartPlayback():%s", StackTraceUtil.printStackTrace(e));
			_playLock.unlock();
			return -1;
		}
		
		_isPlaying = true;

		if (_debug)
			Logger.logd(this, "StartPlayback():OK");
		
		_playLock.unlock();
		return 0;
	}

	/**
	 * Always returns 0. The finally block resets the flags and counters even if stopping throws,
	 * so the next session repeats the warm-up and thread-priority steps.
	 */
	private int StopRecording() {
		_recLock.lock();

		try {
			if (!_recorderInitialized) {
				Logger.logd(this, "StopRecording() skipped as not initialized");
				return 0;
			}
			if (null!=_audioRecord && _audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				try {
					_audioRecord.stop();
				} catch (Exception e) {
					Logger.loge(this, "StopRecording():%s", StackTraceUtil.printStackTrace(e));
				}
			}
			//Since we may reuse this object, we cancel any initializations
			releaseRecorderAudioEffects();
			if (null!=_audioRecord) {
				_audioRecord.release();
				_audioRecord = null;
			}
		} catch (Throwable e) {
			Logger.loge(this, "StopRecording():%s", StackTraceUtil.printStackTrace(e));
		} finally {
			// Captured before the reset so the log line can report how many reads this session
			// made.
			final int samplesRead = _samplerReadCounter;
			_isRecording = false;
			_recorderInitialized = false;
			_doRecInit = true;
			_samplerReadCounter = 0;
			if (null!=_audioRecord)
				_audioRecord.release();
			_audioRecord = null;

			Logger.logd(this, "StopRecording():samplesRead(%d),_skippedBuffers(%d),_maxSkippedBuffers(%d)", samplesRead, _skippedBuffers, _maxSkippedBuffers);

			_recLock.unlock();
		}
		return 0;
	}

	/**
	 * Always returns 0 and clears the playing and initialized flags in finally, whatever the
	 * outcome.
	 */
	private int StopPlayback() {
		_playLock.lock();

		try {
			if (!_playerInitialized) {
				Logger.logd(this, "StopPlayback() skipped as not still initialized");
				return 0;
			}

			// pause followed by flush discards the queued samples, so stop does not go on to play
			// out what is left in the buffer.
			if (null!=_audioTrack && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					_audioTrack.pause();
					_audioTrack.flush();
					_audioTrack.stop();
				} catch (Exception e) {
					Logger.loge(this, "StopPlayback():%s", StackTraceUtil.printStackTrace(e));
				}
				_audioTrack.flush();
			}

			if (null!=_audioTrack) {
				_audioTrack.release();
				_audioTrack = null;
			}
		} catch (Exception e) {
			Logger.loge(this, "StopPlayback():%s", StackTraceUtil.printStackTrace(e));
		} finally {
			_isPlaying = false;
			_playerInitialized = false;
			_doPlayInit = true;
			if (null!=_audioTrack)
				_audioTrack.release();
			_audioTrack = null;

			if (_debug)
				Logger.logd(this, "StopPlayback():OK");

			_playLock.unlock();
		}

		return 0;
	}

	/**
	 * Plays lengthInBytes from _playBuffer. Returns the samples still queued, -2 if there is no
	 * track, or -1 if fewer bytes were accepted than requested.
	 */
	private int PlayAudio(final int lengthInBytes) {
		_playLock.lock();

		int bufferedSamples = 0;
		
		try {
			if (null==_audioTrack)
				return -2;

			if (_doPlayInit) {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				} catch (Exception e) {
					Logger.loge(this, "PlayAudio():set play thread priority failed:%s", StackTraceUtil.printStackTrace(e));
				}
				_doPlayInit = false;
			}

	        // Requires _playBuffer to be at position 0 with its full 960 bytes filled. The rewind
	        // afterwards puts it back to position 0 for the next frame. An underflow is caught and
	        // returns 0.
	        _playBuffer.get(_tempBufPlay);
	        //write data
	        int writtenSamples = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);
	        ((Buffer) _playBuffer).rewind();
	        
	        // write returns a byte count, and shifting right by one converts it to 16-bit samples.
	        _bufferedPlaySamples += (writtenSamples>>1);//the written bytes are converted to 16 bit samples
	        
	        int samplesPlayed = _audioTrack.getPlaybackHeadPosition();
			int playbackHeadPositionMod = samplesPlayed;
			// A head position lower than the last one seen, for example after the track is
			// recreated, restarts the tracking from 0.
			if (playbackHeadPositionMod < _playPosition) {
				_playPosition = 0;
			}
			// Example: 800 queued after the write while the head moves from 1000 to 1480 leaves
			// 800-480 = 320 samples queued.
			_bufferedPlaySamples -= (playbackHeadPositionMod - _playPosition);
			_playPosition = playbackHeadPositionMod;

			// the samples written but not played yet
			bufferedSamples = Math.max(0, _bufferedPlaySamples);

			// A short write skips this return and falls through to -1 once the lock has been
			// released.
			if (writtenSamples == lengthInBytes)
				return bufferedSamples;
		} catch (Exception e) {
			Logger.loge(this, "PlayAudio() failed:%s", StackTraceUtil.printStackTrace(e));
			return bufferedSamples;
		} finally {
			_playLock.unlock();
		}

		return -1;
	}

	/**
	 * Fills _recBuffer from position 0 with one frame. Returns -2 without a recorder, -1 on a
	 * short read or an exception, and otherwise the current value of _bufferedPlaySamples.
	 */
	private int RecordAudio(final int lengthInBytes) {
		_recLock.lock();

		try {
			if (null==_audioRecord)
				return -2;

			if (_doRecInit) {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				} catch (Exception e) {
					Logger.loge(this, "RecordAudio():set rec thread priority failed:%s", StackTraceUtil.printStackTrace(e));
				}
				_doRecInit = false;
			}

	        ((Buffer) _recBuffer).rewind(); // Reset the pos and mark to 0

	        int readBytes = 0;
	        
        	// Reads that return in under 1 ms are treated as stale data and discarded. Example:
        	// 1280/160 - 2 = 6, so at most 8 reads run before the last one is kept. A
        	// lengthInBytes of 0 throws here and is caught, returning -1.
        	if (_samplerReadCounter==0) {
        		_skippedBuffers = 0;
        		_maxSkippedBuffers = (_recBufSizeBytes / lengthInBytes) - 2;
        		//the first read samples could be garbage returned at once, so they are skipped until a read blocks
        		while (true) {
        			//this read is a blocking call i.e. it blocks until audioRecord fills the buffer
        			long readMsec = SystemClock.elapsedRealtime();
					readBytes = _audioRecord.read(_tempBufRec, 0, lengthInBytes);
					readMsec = SystemClock.elapsedRealtime() - readMsec;
		            ++_samplerReadCounter;
	            	
	            	if (readMsec>0 || _skippedBuffers>_maxSkippedBuffers) {
	            		//keep the last real readBytes
	            		break;
	            	}
	            	
	            	++_skippedBuffers;
        		}
        	} else {
        		//the "real" data capture is here, the buffer is filled with the samples
				readBytes = _audioRecord.read(_tempBufRec, 0, lengthInBytes);
	            ++_samplerReadCounter;
        	}

	        // A negative error code from read also fails this check. On success, putting the whole
	        // array leaves _recBuffer at position 960.
	        if (readBytes == lengthInBytes) {
	        	//transfer the samples from the local array to the sender buffer
				_recBuffer.put(_tempBufRec);
	        } else {
	        	Logger.loge(this, "RecordAudio():unexpected readBytes(%d),lengthInBytes(%d)", readBytes, lengthInBytes);
	            return -1;
	        }
		} catch (Exception e) {
			Logger.loge(this, "RecordAudio() failed:%s", StackTraceUtil.printStackTrace(e));
			return -1;
		} finally {
			_recLock.unlock();
		}

		return _bufferedPlaySamples;
	}

	/**
	 * Each effect is disabled and released in its own try block, so one failure does not keep the
	 * others alive. All three fields end up null.
	 */
	private void releaseRecorderAudioEffects() {
		try {
			if (null!=_aecEffect) {
				_aecEffect.setEnabled(false);
				_aecEffect.release();
			}
		} catch (Exception e) {
			Logger.loge(this, "releaseRecorderAudioEffects():_aecEffect:%s", StackTraceUtil.printStackTrace(e));
		}
		try {
			if (null!=_agcEffect) {
				_agcEffect.setEnabled(false);
				_agcEffect.release();
			}
		} catch (Exception e) {
			Logger.loge(this, "releaseRecorderAudioEffects():_agcEffect:%s", StackTraceUtil.printStackTrace(e));
		}
		try {
			if (null!=_nsEffect) {
				_nsEffect.setEnabled(false);
				_nsEffect.release();
			}
		} catch (Exception e) {
			Logger.loge(this, "releaseRecorderAudioEffects():_nsEffect:%s", StackTraceUtil.printStackTrace(e));
		}
		_aecEffect = null;
		_agcEffect = null;
		_nsEffect = null;
	}
	
	/**
	 * Called with _recLock held. A config value of -2 requests enabling an effect; any other value
	 * passes false, which disables an effect the platform already turned on.
	 */
	private void setRecorderAudioEffects() {
		if (!DeviceFeatures.hasAEC && !DeviceFeatures.hasNS && !DeviceFeatures.hasAGC) {
			//no need to set audioeffects
			return;
		}

		if (!DeviceFeatures.hasGetAudioSessionIdMethod) {
			//no need to set audioeffects
			return;
		}
		
		if (!_recorderInitialized) {
			if (_debug)
				Logger.loge(this, "setRecorderAudioEffects():skipping as recorder is NOT initialized");
			return;
		}

		if (null==_audioRecord) {
			Logger.loge(this, "setRecorderAudioEffects():unexpected condition as _audioRecord=null");
			return;
		}
		
		ApplicationConfig appcfg = ApplicationConfig.getInstance();
		boolean tryToEnableAEC = appcfg.getSamplerApAec()==-2;
		boolean tryToEnableNS = appcfg.getSamplerApNs()==-2;
		boolean tryToEnableAGC = appcfg.getSamplerApAgc()==-2;

		try {
			Class<?> audioRecordClass = AudioRecord.class;
			Class<?>[] parameterTypes = null;
			// getAudioSessionId is looked up by reflection, and a NoSuchMethodException silently
			// leaves all three effects unset.
			Method method = audioRecordClass.getDeclaredMethod("getAudioSessionId", parameterTypes);
			int audiorecordsessionId = (Integer) method.invoke(_audioRecord, parameterTypes);
			if (_debug)
				Logger.logi(this, "setRecorderAudioEffects():got _audioRecord sessionId(%d)", audiorecordsessionId);

			//create each effect only if the device supports it
			_aecEffect = (DeviceFeatures.hasAEC)?createAndSetAudioEffect("EFFECT_TYPE_AEC", audiorecordsessionId, tryToEnableAEC):null;
			_agcEffect = (DeviceFeatures.hasAGC)?createAndSetAudioEffect("EFFECT_TYPE_AGC", audiorecordsessionId, tryToEnableAGC):null;
			_nsEffect = (DeviceFeatures.hasNS)?createAndSetAudioEffect("EFFECT_TYPE_NS", audiorecordsessionId, tryToEnableNS):null;
		} catch (NoSuchMethodException ne) {
			//getAudioSessionId not available, no audio effects
		} catch (Exception e) {
			Logger.loge(this, "setRecorderAudioEffects():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	/**
	 * Returns the created effect even when setEnabled fails or a later step throws, so
	 * releaseRecorderAudioEffects can still release it. effectsAPIAvailable is used only in the
	 * log messages.
	 */
	private AudioEffect createAndSetAudioEffect(String audioEffectClassNamePostfix, int recorderSessionId, final boolean tryToEnable) {
		AudioEffect effect = null;
		try {
			final boolean effectsAPIAvailable = ApiLevel.supports(16);
			effect = MtalkUtils.createAudioEffect(audioEffectClassNamePostfix, recorderSessionId);

			if (null!=effect) {
				boolean alreadyEnabled = effect.getEnabled();
				if (alreadyEnabled==tryToEnable)
					Logger.logd(this, "setAudioEffect():%s=>NOP as alreadyEnabled(%b),tryToEnable(%b),effectsAPIAvailable(%b)", audioEffectClassNamePostfix, alreadyEnabled, tryToEnable, effectsAPIAvailable);
				else {
					int effectErrorCode = effect.setEnabled(tryToEnable);
					if (effectErrorCode==AudioEffect.SUCCESS) {
						Logger.logd(this, "setRecorderAudioEffects():%s=>setEnabled OK as alreadyEnabled(%b),tryToEnable(%b),effectsAPIAvailable(%b)", audioEffectClassNamePostfix, alreadyEnabled, tryToEnable, effectsAPIAvailable);
					} else {
						Logger.loge(this, "setRecorderAudioEffects():%s=>setEnabled ERROR(%d) as alreadyEnabled(%b),tryToEnable(%b),effectsAPIAvailable(%b)", audioEffectClassNamePostfix, effectErrorCode, alreadyEnabled, tryToEnable, effectsAPIAvailable);
					}
				}
			} else
				Logger.loge(this, "setRecorderAudioEffects():%s is NULL:effectsAPIAvailable(%b)", audioEffectClassNamePostfix, effectsAPIAvailable);
		} catch (Exception e) {
			Logger.loge(this, "setRecorderAudioEffects():%s:%s", audioEffectClassNamePostfix, StackTraceUtil.printStackTrace(e));
		}
		return effect;
	}
	
	/**
	 * Stops recording and playback of the current instance, if any
	 */
	public static void stopSession() {
		// Recording and playback are stopped in separate try blocks, so a failure while stopping
		// one side still lets the other side stop.
		if (_debug)
			Logger.logd(null, "JNIAudioDevice.stopSession()");
		if (null==_instance)
			return;//no session
		try {
			_instance.StopRecording();
		} catch (Exception e) {
			Logger.loge(null, "JNIAudioDevice:stopSession():%s", StackTraceUtil.printStackTrace(e));
		}
		try {
			_instance.StopPlayback();
		} catch (Exception e) {
			Logger.loge(null, "JNIAudioDevice:stopSession():%s", StackTraceUtil.printStackTrace(e));
		}
	}
}
