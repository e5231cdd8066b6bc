/*
 * startRecorder creates an encoder, a muxer writing to a temp file, and an EGL window surface on
 * the encoder's input. onDrawFrame then blits each drawn frame onto that surface and drains the
 * encoded output. finish drains to end of stream and calls release, which frees everything.
 * stopRecorder moves the file to its destination. mFile outlives a stop at the time limit, so
 * stopRecorder can still deliver that file.
 */
package hk.com.belnozo.TDPKit.screenrecorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.Surface;

import hk.com.belnozo.TDPKit.AegisGLRenderer;
import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Records what the renderer draws into an H.264 .mp4 in the cache dir. All calls come on the GL
 * thread: while recording, each frame is drawn once, copied to the encoder's input surface and
 * the encoded data written to the muxer. Progress, in whole seconds, goes to onScreenRecording.
 */
public abstract class ScreenRecorder {
	private static final String TAG = "TDPKit_ScreenRecorder";

	/** Key in startRecorder's cmd: the time limit in seconds. */
	public static final String KEY_TIME_LIMIT = "timeLimit";
	/**
	 * Used when the command gives no limit or one that is zero or negative.
	 */
	private static final int DEFAULT_TIME_LIMIT = 15;

	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30;
	private static final int I_FRAME_INTERVAL = 1;
	private static final int BITS_PER_PIXEL = 4;
	private static final long DRAIN_TIMEOUT_US = 10000;

	private final AegisGLRenderer mRenderer;
	private boolean mRecording = false;
	private File mFile = null;
	private int mWidth;
	private int mHeight;
	private int mTimeLimit;
	private long mStartTimeNs;
	private int mElapsed;

	private MediaCodec mEncoder;
	private Surface mInputSurface;
	private MediaMuxer mMuxer;
	private int mTrackIndex;
	private boolean mMuxerStarted;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private EGLDisplay mEGLDisplay;
	private EGLSurface mEncoderSurface;

	public ScreenRecorder(AegisGLRenderer renderer) {
		mRenderer = renderer;
	}

	/**
	 * cur and total are whole seconds; status is "recording", "timeLimit" (stopped at the limit)
	 * or "stopped".
	 */
	public abstract void onScreenRecording(String cur, String total, String status);

	public String startRecorder(Map<String, String> cmd) {
		if (mRecording)
			return "errRecording";
		// For example, a 1081x721 surface records at 1080x720.
		mWidth = mRenderer.GetSurfaceWidth() & ~1;		// the encoder wants even sizes
		mHeight = mRenderer.GetSurfaceHeight() & ~1;
		// A 1-pixel side rounds down to 0 and is rejected here.
		if (mWidth <= 0 || mHeight <= 0)
			return "errSurface";
		mTimeLimit = DEFAULT_TIME_LIMIT;
		String limit = cmd.get(KEY_TIME_LIMIT);
		try {
			// A non-numeric limit throws NumberFormatException, which the catch below turns into
			// "errSetup".
			if (limit != null && Integer.parseInt(limit) > 0)
				mTimeLimit = Integer.parseInt(limit);

			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// At 720x1280 this is 720 * 1280 * 4 = 3,686,400 bits per second.
			format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * BITS_PER_PIXEL);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// MediaCodec requires createInputSurface after configure and before start.
			mInputSurface = mEncoder.createInputSurface();
			mEncoder.start();

			// This deletes a file from an earlier recording that stopped at its limit but was
			// never moved by stopRecorder.
			if (mFile != null)
				mFile.delete();
			// java.io.tmpdir is the app's cache dir
			mFile = File.createTempFile("screenrecorder", ".mp4");
			mMuxer = new MediaMuxer(mFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// The track is added only once the encoder reports its output format in drainEncoder.
			mTrackIndex = -1;
			mMuxerStarted = false;

			// a window surface on the encoder's input, usable with the current GL context
			mEGLDisplay = EGL14.eglGetCurrentDisplay();
			EGLContext context = EGL14.eglGetCurrentContext();
			int[] configId = new int[1];
			// The config of the current context is looked up by id so the encoder surface is
			// compatible with that context.
			EGL14.eglQueryContext(mEGLDisplay, context, EGL14.EGL_CONFIG_ID, configId, 0);
			int[] attribs = { EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0)
				throw new IllegalStateException("no EGL config for the current context");
			int[] surfaceAttribs = { EGL14.EGL_NONE };
			mEncoderSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface, surfaceAttribs, 0);
			if (mEncoderSurface == null || mEncoderSurface == EGL14.EGL_NO_SURFACE)
				throw new IllegalStateException("eglCreateWindowSurface: " + EGL14.eglGetError());
		} catch (Exception e) {
			AegisLog.e(TAG, "startRecorder failed: " + e);
			// release checks each resource for null, so it can undo a setup that failed at any
			// step.
			release();
			if (mFile != null)
				mFile.delete();
			mFile = null;
			return "errSetup";
		}
		// The clock starts after setup, so setup time is not counted toward the limit.
		mStartTimeNs = System.nanoTime();
		mElapsed = 0;
		mRecording = true;
		return "success";
	}

	/**
	 * False when not recording, so the renderer draws the frame itself.
	 */
	public boolean onDrawFrame(GL10 gl) {
		if (!mRecording)
			return false;
		// Returning true below tells the renderer the frame is already drawn.
		mRenderer.drawFrame();

		long now = System.nanoTime();
		// The current surfaces are saved so the renderer's own surfaces are made current again
		// after the copy.
		EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		EGLContext context = EGL14.eglGetCurrentContext();
		// copy the frame just drawn from the window surface to the encoder's surface
		EGL14.eglMakeCurrent(mEGLDisplay, mEncoderSurface, drawSurface, context);
		// The read surface is still the window and the draw surface is the encoder's, so the blit
		// copies window pixels into the encoder frame; glBlitFramebuffer needs an OpenGL ES 3
		// context.
		GLES30.glBlitFramebuffer(0, 0, mWidth, mHeight, 0, 0, mWidth, mHeight, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
		// The frame's timestamp is the nanoseconds elapsed since startRecorder.
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEncoderSurface, now - mStartTimeNs);
		EGL14.eglSwapBuffers(mEGLDisplay, mEncoderSurface);
		EGL14.eglMakeCurrent(mEGLDisplay, drawSurface, readSurface, context);
		// false makes this a non-blocking drain, so drawing never waits on the encoder.
		drainEncoder(false);

		// An elapsed time of 2.7e9 ns becomes 2, so a "recording" callback fires only when the
		// whole-second count changes.
		int elapsed = (int) ((now - mStartTimeNs) / 1000000000L);
		if (elapsed >= mTimeLimit) {
			mElapsed = mTimeLimit;
			// With a limit of 15, at 15 s the file is finished and the callback reports 15/15
			// "timeLimit"; mRecording is then false, so later frames return false.
			finish();
			onScreenRecording(String.valueOf(mTimeLimit), String.valueOf(mTimeLimit), "timeLimit");
		} else if (elapsed != mElapsed) {
			mElapsed = elapsed;
			onScreenRecording(String.valueOf(elapsed), String.valueOf(mTimeLimit), "recording");
		}
		return true;
	}

	/**
	 * Ends the recording, if it has not stopped at its limit, and moves the file to path.
	 */
	public String stopRecorder(String path) {
		// mFile is null when no recording was started or the last one has already been delivered.
		if (mFile == null)
			return "errNotRecording";
		// After a stop at the limit mRecording is already false and mElapsed already equals the
		// limit.
		if (mRecording) {
			mElapsed = (int) ((System.nanoTime() - mStartTimeNs) / 1000000000L);
			finish();
		}
		File dst = new File(path);
		// renameTo fails across file systems, so the file is copied and the temporary file deleted
		// instead.
		if (!mFile.renameTo(dst)) {
			TDPResidentActivity.copyFile(mFile.getPath(), path);
			mFile.delete();
		}
		mFile = null;
		onScreenRecording(String.valueOf(mElapsed), String.valueOf(mTimeLimit), "stopped");
		return "success";
	}

	private void finish() {
		// A draining error is only logged, so release still runs and frees the encoder and muxer.
		try {
			drainEncoder(true);
		} catch (Exception e) {
			AegisLog.e(TAG, "finishing the recording failed: " + e);
		}
		release();
	}

	private void drainEncoder(boolean endOfStream) {
		// With surface input, end of stream is signalled to the codec rather than sent as a
		// buffer.
		if (endOfStream)
			mEncoder.signalEndOfInputStream();
		while (true) {
			// The timeout is 0 during recording and 10 ms while finishing, so the end-of-stream
			// loop waits for output instead of spinning.
			int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? DRAIN_TIMEOUT_US : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// While finishing, the loop continues until the END_OF_STREAM buffer arrives.
				if (!endOfStream)
					break;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The format arrives before any data, and the muxer can only start once its track
				// is added.
				mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
				mMuxer.start();
				mMuxerStarted = true;
			} else if (index >= 0) {
				ByteBuffer data = mEncoder.getOutputBuffer(index);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					mBufferInfo.size = 0;		// sent to the muxer with the format
				// Data that arrives before the muxer has started is dropped.
				if (mBufferInfo.size != 0 && mMuxerStarted) {
					data.position(mBufferInfo.offset);
					data.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
				}
				// Each dequeued buffer goes back to the codec whether or not it was written.
				mEncoder.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	private void release() {
		// Cleared first so onDrawFrame stops recording even if a release step throws; each
		// resource is nulled, so a second call does nothing.
		mRecording = false;
		if (mEncoderSurface != null) {
			EGL14.eglDestroySurface(mEGLDisplay, mEncoderSurface);
			mEncoderSurface = null;
		}
		if (mEncoder != null) {
			try {
				mEncoder.stop();
			} catch (Exception e) {
				AegisLog.e(TAG, "encoder stop: " + e);
			}
			mEncoder.release();
			mEncoder = null;
		}
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		if (mMuxer != null) {
			// MediaMuxer.stop is valid only after start, so a muxer that never got a track is just
			// released.
			if (mMuxerStarted)
				mMuxer.stop();
			mMuxer.release();
			mMuxer = null;
		}
	}
}
