/*
 * Captures microphone PCM on a background thread and feeds it, one frame at a time, into a
 * MediaCodec encoder with computed presentation timestamps. The caller must call setupRecordingMic
 * to bind the encoder and build the AudioRecord before start, which runs the loop. stop clears the
 * running flag so the loop sends one end-of-stream buffer, then joins the thread and releases the
 * recorder. Mute replaces captured bytes with silence, while pause skips frames until the final
 * end-of-stream frame. Outcomes reach the listener as ERR_ codes.
 */
package com.zenrinex.android.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodec.CryptoException;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * This class wraps up the boilerplate to get raw audio from the device MIC via {@link AudioRecord}. 
 * It handles instantiating the microphone, running the audio recording thread loop, and provides 
 * accessor functions to setup the recording type.
 */
public class AudioRecordWrapper 
{
    private final static String TAG = "AudioRecordWrapper";
	
    private final static boolean LOGS_ENABLED = true;
    
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_AUDIO_GENERIC_ERROR = 1000;
	public static final int ERR_AUDIO_UNABLE_TO_START_RECORDER = 1001;
	public static final int ERR_AUDIO_UNABLE_TO_ENCODE_DATA = 1002;
	public static final int ERR_AUDIO_ILLEGAL_STATE = 1003;
	public static final int ERR_AUDIO_ENCRYPTION_FAILS = 1004;

	private int mSampleRate;
	private int mAudioFormat;
	/**
	 * Used as the number of bytes read per frame (1024), so samples per frame follow from format
	 * and channels: 512 for 16-bit mono, 256 for 16-bit stereo.
	 */
	private int mSamplesPerFrame;
	private boolean mIsStereo;
	private AudioRecord mAudioRec;
	private Thread mRecordThread;
	/**
	 * Volatile because stop clears it on the caller's thread while the record thread polls it.
	 */
	private volatile boolean mIsRunning;
	private MediaCodec mEncoder;
	private AudioRecordWrapperListener mListener;
	//Save the audio timestamp
	private long mRecordStartTimeUs;
	private ByteBuffer[] mInputBuffers;
	private int mRecordState;
	
	private volatile boolean mIsMute;
	private volatile boolean mIsPaused;
	/**
	 * Holds 1024 zero bytes; its position must be rewound after every put so the next copy is
	 * complete again.
	 */
	private ByteBuffer mMuteBuffer;
	
	/**
	 * Guards mAudioRec between the record thread's read and its release in stop.
	 */
	private Object mAudioWrapperLock = new Object();
	
	public interface AudioRecordWrapperListener
	{
		void onAudioStarted();
		
		void onAudioStopped(int stopState);
		
		void onAudioError(int errorId);
	}
	
	public AudioRecordWrapper()
	{
		mSampleRate = 48000;
		mSamplesPerFrame = 1024;
		mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		mIsStereo = false;		
		mAudioRec = null;
		mEncoder = null;
		mRecordThread = null;
		mIsRunning = false;
		mListener = null;
		mRecordState = ERR_SUCCESS;
		mRecordStartTimeUs = 0;
		mInputBuffers = null;
		mIsMute = false;
		mIsPaused = false;
		
		// A fresh byte array is all zeros, so copying it in and rewinding to 0 leaves a readable
		// frame of silence.
		byte[] audioDataBuffer = new byte[mSamplesPerFrame];
		
		this.mMuteBuffer = ByteBuffer.allocate(mSamplesPerFrame);
		this.mMuteBuffer.limit(mSamplesPerFrame);
		this.mMuteBuffer.position(0);
		this.mMuteBuffer.put(audioDataBuffer);
		this.mMuteBuffer.position(0);
	}
	
	public boolean start()
	{
		// start also fails after stop, because stop sets mAudioRec to null.
		if (mEncoder == null || mAudioRec == null)
			return false;
		
		mIsRunning = true;
		mRecordState = ERR_SUCCESS;
		mRecordThread = new Thread(new Runnable() {	
			@Override
			public void run() {
				
				// If the recorder cannot start, the state becomes an error, so the loop never runs
				// and only onAudioStopped follows the error callback.
				try {
					mAudioRec.startRecording();
				} 
				catch (IllegalStateException exx)
				{
					Log.e(TAG, "startRecording exception: ", exx);
					mRecordState = ERR_AUDIO_UNABLE_TO_START_RECORDER;
					if (mListener != null)
						mListener.onAudioError(mRecordState);
				}
				
				while (mRecordState == ERR_SUCCESS)
				{
					// Read once per pass so the same value sets the end-of-stream flag and the
					// break, making the frame sent after stop the last one.
					final boolean endStream = !mIsRunning;
					// While paused, no frames are queued but the loop keeps polling, so stop still
					// gets its end-of-stream buffer out.
					if (mIsPaused == false || endStream)
					{
						final boolean sentOk = sendAudioToEncoder(endStream);
						if (!sentOk)
						{
							// sendAudioToEncoder has already reported its specific error; the
							// final state passed to onAudioStopped is this one.
							mRecordState = ERR_AUDIO_UNABLE_TO_ENCODE_DATA;
							mIsRunning = false;
							break;
						}
					}
					if (endStream)
						break;
				}
				
				if (mListener != null)
					mListener.onAudioStopped(mRecordState);
			}
		});
		mRecordThread.start();
		return true;
	}
	
	/**
	 * Sends audio buffer information to the encoder.
	 */
	public boolean sendAudioToEncoder(boolean endStream)
	{
		boolean result = false;
		try 
		{
			// Fetched once per encoder; setupRecordingMic resets it so a new encoder's buffers are
			// re-read.
			if (mInputBuffers == null)
				mInputBuffers = mEncoder.getInputBuffers();
			
			int bufferIndex = mEncoder.dequeueInputBuffer(-1); // will block until we get the buffer
			
			if (bufferIndex >= 0)
			{
				ByteBuffer inputBuffer = mInputBuffers[bufferIndex];
				inputBuffer.clear();
				
				//The lock here is just to ensure mAudioRec would be not equals null when doing encode
				int size = mSamplesPerFrame;
				long audioTimestampUs;
				
				// Holding the lock keeps stop from releasing the recorder during this read.
				synchronized (mAudioWrapperLock) {
					if (mAudioRec == null){
						return false;
					}
					
					size = mAudioRec.read(inputBuffer, mSamplesPerFrame);
					
					//if mute or pause, overwrite the read data with silence
					if (mIsMute || mIsPaused)
					{
						inputBuffer.put(mMuteBuffer);
						// put advanced the mute buffer to its limit; without this rewind the next
						// mute would copy nothing.
						mMuteBuffer.position(0);
					}
		
					// The stamp is this frame's start time, and the counter then moves on by the
					// frame's length: 1024 bytes of 16-bit mono is 512 samples, 1000000*512/48000
					// = 10666 µs; stereo gives 5333 µs.
					audioTimestampUs = mRecordStartTimeUs;
				
					long readSamples = size;
					if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT)
						readSamples /= 2;
						
					if (mIsStereo)
						readSamples /= 2;
					
					final long readSamplesTimeUs = 1000000l * readSamples / mSampleRate;
					mRecordStartTimeUs += readSamplesTimeUs;
				}
				
				Log.v(TAG, "Audio Timestamp " + audioTimestampUs);
				
				if (mEncoder != null)	//Multi-thread, mEncoder can be destroyed.
				{
					mEncoder.queueInputBuffer(bufferIndex, 0, size, audioTimestampUs, endStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					Log.v(TAG, "queue audio input buffer");
				}
			}
			result = true;
		} 
		catch (IllegalStateException ex) 
		{
			Log.e(TAG, "sendAudioToEncoder exception ", ex);
			if (mListener != null)
				mListener.onAudioError(ERR_AUDIO_ILLEGAL_STATE);
				
			result = false;
		}
		catch (CryptoException ce)
		{
			Log.e(TAG, "sendAudioToEncoder exception ", ce);
			if (mListener != null)
				mListener.onAudioError(ERR_AUDIO_ENCRYPTION_FAILS);
			
			result = false;
		}
		
		return result;
	}
	
	public void stop()
	{
		Log.v(TAG, "stop");
		
		// The record thread sees this, sends a final end-of-stream frame and exits; the join waits
		// for that before the recorder is released.
		mIsRunning = false;
		try 
		{
			if (mRecordThread != null)
			{
				mRecordThread.join();
				mRecordThread = null;
			}
		} 
		catch (InterruptedException e) 
		{
			
		}
	
		// Taken after the join so that a read still in progress never touches a released recorder.
		synchronized (mAudioWrapperLock) {
			
			Log.v(TAG, "before audiorec stop");
			// Does nothing if setupRecordingMic has not run or the recorder was already released.
			if (mAudioRec != null)
			{
				try {
					mAudioRec.stop();
				} catch (IllegalStateException ise) {
					Log.e(TAG, "audiorec stop exception: ", ise);
				}
				mAudioRec.release();
				Log.v(TAG, "after audiorec stop");
				mAudioRec = null;
			}
		}
	}
	
	public void setupRecordingMic(MediaCodec encoder, boolean stereo)
	{
		mEncoder = encoder;
		mInputBuffers = null;
		int bufferSize = mSamplesPerFrame;
		
		mIsStereo = stereo;
		
		// Example: 1024 bytes becomes 2048 for 16-bit, then 4096 for stereo.
		if (mAudioFormat == AudioFormat.ENCODING_PCM_16BIT)
			bufferSize *= 2; // 16-bit vs 8-bit		
		
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		if (stereo)
		{   
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;      
			bufferSize *= 2; // stereo
		}
		
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, mAudioFormat);
		
		//make the buffer size greater than the system allocated min buffer size
		if (bufferSize < minBufferSize)
			bufferSize = ((minBufferSize / mSamplesPerFrame) + 1) * mSamplesPerFrame * 2;
		
		mAudioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig, mAudioFormat, bufferSize);
	}

	public void setListener(AudioRecordWrapperListener listener)
	{
		this.mListener = listener;
	}
	
	public void mute(boolean muteIt)
	{
		mIsMute = muteIt;
	}
	
	public void pause()
	{
		mIsPaused = true;
	}
	
	public void resume()
	{
		mIsPaused = false;
	}
	
	/**
	 * Needs mAudioRec set, i.e. after setupRecordingMic and before stop; 16-bit mono gives
	 * 1000*512/48000 = 10 ms after integer truncation.
	 */
	public int getAudioFrameLengthMs()
	{
		long readSamples = mSamplesPerFrame;
		int readSamplesTimeMs = 0;
		
		if (mSampleRate != 0)
		{
			if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT)
				readSamples /= 2;
				
			if (mIsStereo)
				readSamples /= 2;
			
			readSamplesTimeMs = (int)(1000l * readSamples / mSampleRate);	
		}
		
		return readSamplesTimeMs;
	}
}
