/*
 * Stand-in for the microphone (a device): Robolectric's MediaRecorder shadow writes no file, so
 * prepare() here creates the output file, as a real recorder does.
 */
package hk.com.belnozo.TDPKit;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {
	@Implementation
	@Override
	protected void prepare() {
		super.prepare();
		try {
			new File(getOutputPath()).createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
