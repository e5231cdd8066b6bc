package hk.com.belnozo.TDPKit.AVPlayerFrameController;

import android.graphics.SurfaceTexture;

/**
 * Wraps the SurfaceTexture that an AV player draws into. Frames arrive on any thread; the renderer
 * calls UpdateSurface on the GL thread each frame, which latches the newest one into the texture.
 */
public class AVPlayerFrameController implements SurfaceTexture.OnFrameAvailableListener {
	private final SurfaceTexture mSurfaceTexture;
	private boolean mFrameAvailable = false;

	public AVPlayerFrameController(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
		mSurfaceTexture.setOnFrameAvailableListener(this);
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		mFrameAvailable = true;
	}

	public void UpdateSurface() {
		synchronized (this) {
			if (!mFrameAvailable)
				return;
			mFrameAvailable = false;
		}
		mSurfaceTexture.updateTexImage();
	}
}
