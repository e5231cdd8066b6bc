package hk.com.belnozo.TDPKit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks a GLES 2 config whose red, green, blue and alpha channels each hold the largest component
 * value given, e.g. 0xFF asks for 8 bits per channel, with a 16-bit depth buffer.
 */
public class AegisSetEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int DEPTH_SIZE = 16;
	private final int mChannelBits;

	public AegisSetEGLConfigChooser(int maxComponentValue) {
		mChannelBits = Integer.bitCount(maxComponentValue);
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attribs = {
				EGL10.EGL_RED_SIZE, mChannelBits,
				EGL10.EGL_GREEN_SIZE, mChannelBits,
				EGL10.EGL_BLUE_SIZE, mChannelBits,
				EGL10.EGL_ALPHA_SIZE, mChannelBits,
				EGL10.EGL_DEPTH_SIZE, DEPTH_SIZE,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
			throw new IllegalArgumentException("no GLES 2 config with " + mChannelBits + " bits per channel");
		}
		return configs[0];
	}
}
