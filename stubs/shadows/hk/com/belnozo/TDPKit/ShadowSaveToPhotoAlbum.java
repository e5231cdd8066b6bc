/*
 * Stand-in for the native engine's half of SaveToPhotoAlbum: see NativeEngine.
 */
package hk.com.belnozo.TDPKit;

import hk.com.belnozo.TDPKit.util.SaveToPhotoAlbum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SaveToPhotoAlbum.class)
public class ShadowSaveToPhotoAlbum {
	@Implementation
	protected void onResult(long nativePtr, String randomKey, String result) {
		NativeEngine.call("onResult", nativePtr, randomKey, result);
	}
}
