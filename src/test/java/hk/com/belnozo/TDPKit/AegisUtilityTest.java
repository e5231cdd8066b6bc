/*
 * Checks the static helpers in AegisUtility against a started activity. Bundled data is unpacked
 * into files/data only when the version stored in the preferences differs from the current one,
 * and checkIfNewVersion records the current version when it finds a change. Other cases cover the
 * misc-info text, the app and package lookups, and the Bluetooth LE state strings. The rest cover
 * device names, directory creation and deletion, blank strings and the running id.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/** AegisUtility through the activity's context. */
@RunWith(RobolectricTestRunner.class)
public class AegisUtilityTest extends ActivityTestBase {

	/**
	 * Writes lastVersionCode straight into AegisUtility's preferences, so the next call compares
	 * the current version with this stored value; commit writes synchronously, so that call sees
	 * it at once.
	 */
	private void storeVersion(String versionCode) {
		activity.getSharedPreferences(AegisUtility.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("lastVersionCode", versionCode).commit();
	}

	@Test
	public void theBundledDataIsUnpackedOncePerVersion() {
		start(null);
		File unpacked = new File(activity.getFilesDir(), "data/version.txt");
		assertTrue("the start unpacks it", unpacked.isFile());
		assertFalse(AegisUtility.checkIfNewVersion(activity));

		// The stored version still matches after the start, so the copy skips the unpacking and
		// the deleted file stays absent.
		assertTrue(unpacked.delete());
		AegisUtility.copyAssetIfNeccessary(activity);
		assertFalse(unpacked.exists());

		// A stored "0" differs from the current version, so the next copy unpacks again.
		storeVersion("0");
		AegisUtility.copyAssetIfNeccessary(activity);
		assertTrue(unpacked.isFile());
		// The first check sees "0", reports a new version and stores the current one, so the
		// second check at once reports none.
		storeVersion("0");
		assertTrue(AegisUtility.checkIfNewVersion(activity));
		assertFalse(AegisUtility.checkIfNewVersion(activity));
	}

	@Test
	public void miscInfoAndAppDirectory() {
		start(null);
		// One "key:value" line per entry, each ending in a newline, including the last.
		assertEquals("PackageName:hk.com.belnozo.TDPKit\nICMLinkDetectionURL:http://localhost/\ntdpkit_version:1.0\n"
				+ "tdpkit_iqo_custom_url_scheme:iqo\ntdpkit_tdp_custom_url_scheme:tdp\nversionCode:1\n",
				AegisUtility.GetMiscInfo(activity));
		// A null context yields an empty string rather than an exception.
		assertEquals("", AegisUtility.GetMiscInfo(null));
		assertEquals(activity.getApplicationInfo().dataDir, AegisUtility.GetAppDir(activity));
		assertTrue(AegisUtility.appInstalledOrNot(activity, "hk.com.belnozo.TDPKit"));
		assertFalse(AegisUtility.appInstalledOrNot(activity, "com.example.none"));
	}

	@Test
	public void bluetoothLowEnergyState() {
		start(null);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals("yes", AegisUtility.isBLEEnabled(activity));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals("errErrBLEOff", AegisUtility.isBLEEnabled(activity));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals("errErrBLENotSupported", AegisUtility.isBLEEnabled(activity));
	}

	@Test
	public void deviceNameWithAndWithoutTheMakersPrefix() {
		// With manufacturer "acme", a model that already starts with it is kept and capitalised
		// ("Acme X1"), while any other model gets the capitalised maker in front ("Acme Phone 2").
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		assertEquals("Acme X1", AegisUtility.getDeviceName());
		ShadowBuild.setModel("Phone 2");
		assertEquals("Acme Phone 2", AegisUtility.getDeviceName());
	}

	@Test
	public void directoriesStringsAndIds() throws Exception {
		start(null);
		File tree = new File(activity.getCacheDir(), "tree");
		assertTrue(AegisUtility.CreateDirectories(tree + "/a/b"));
		assertTrue(new File(tree, "a/b/c.txt").createNewFile());
		// The tree still holds a file two levels down, so the delete has to recurse.
		AegisUtility.DeleteFileOrDirectory(tree.getPath());
		assertFalse(tree.exists());

		// Whitespace alone counts as empty, while text with surrounding spaces does not.
		assertTrue(AegisUtility.isEmpty(" \t"));
		assertFalse(AegisUtility.isEmpty(" a "));
		// Each call returns one more than the call before.
		int id = AegisUtility.getID();
		assertEquals(id + 1, AegisUtility.getID());
	}
}
