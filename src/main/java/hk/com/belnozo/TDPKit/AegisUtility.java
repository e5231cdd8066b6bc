/*
 * Static helpers for the app. checkIfNewVersion compares the installed versionCode with the one
 * stored in the iQoPreferences file and records the new value. copyAssetIfNeccessary uses that
 * answer to copy the bundled data.zip asset into the files directory and unpack it, once per
 * version change. The other helpers work on their own: they create and recursively delete paths,
 * build a device name, encode bitmaps as PNG, assemble a diagnostic text block, report Bluetooth
 * LE state as a string and hand out increasing ids. The only state kept is the stored version code
 * and the id counter.
 */
package hk.com.belnozo.TDPKit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AegisUtility {
    private static final String TAG = "TDPKit_AegisUtility";
    /**
     * Public, so other classes can open the same preferences file by this name.
     */
    public static final String PREFS_NAME = "iQoPreferences";
    /**
     * The last seen versionCode is stored under this key as a string, not an int, so it is read
     * back with getString and parsed.
     */
    private static final String LAST_VERSION_CODE = "lastVersionCode";
    /**
     * Shared by all threads; getID increments it atomically, so ids start at 1 and do not repeat
     * within one process until the int wraps.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Returns true on the first run, when no version is stored, or when the stored version differs
     * from the installed versionCode. In both cases it stores the current code before returning,
     * so a second call within the same version returns false. A null context or an unknown package
     * name returns false without touching preferences.
     */
    public static boolean checkIfNewVersion(Context ctx) {
        boolean isNew = false;
        if (ctx == null) return isNew;
        int currentVersionCode = 0;
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            currentVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return isNew;
        }

        // Restore preferences
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On the first launch the key is absent, so the current code is written and the run counts
        // as new.
        if (!settings.contains(LAST_VERSION_CODE)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(LAST_VERSION_CODE,String.valueOf(currentVersionCode));
            // commit writes synchronously, so the new code is saved before any copying starts.
            editor.commit();
            isNew = true;
        } else
        {
            // The "0" default is only a fallback, since the key exists here. For example, a stored
            // "12" with installed 13 gives 12 != 13, so 13 is stored and true is returned; a
            // downgrade to 11 also counts as new.
            String strLastVersionCode = settings.getString(LAST_VERSION_CODE,"0");
            if (Integer.valueOf(strLastVersionCode) != currentVersionCode) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(LAST_VERSION_CODE,String.valueOf(currentVersionCode));
                editor.commit();
                isNew = true;
            }
        }
        return isNew;
    }
    /**
     * Runs only when checkIfNewVersion reports a new version. It removes any earlier data.zip
     * copy, makes sure a data folder exists, copies the data.zip asset into the files directory
     * and unpacks it there. The version is recorded before copying, so a failed copy or unzip is
     * not attempted again until the version code changes.
     */
    public static void copyAssetIfNeccessary(Context ctx) {
        if (ctx == null) return;
        if (!checkIfNewVersion(ctx)) return;
        String filename = "data.zip";
        boolean bNeedUnzip = false;
        File dataDir = ctx.getFilesDir();
        String filePath =  dataDir.toString()+ "/" + filename;
        // Only the old zip copy is deleted. Files extracted by an earlier version stay in place
        // and are overwritten entry by entry when the new zip is unpacked.
        DeleteFileOrDirectory(filePath);

        // create new data folder
        File folder = new File(ctx.getFilesDir().toString() + "/data");
        if (!folder.exists()) {
            // mkdir creates only this last level, and its result is not checked.
            folder.mkdir();
        }
        // copy newest zip file.
        AssetManager assetManager = ctx.getAssets();
        try (InputStream in = assetManager.open(filename);
             OutputStream out = new FileOutputStream(dataDir.toString()+ "/" + filename)) {
            copyFile(in, out);
            out.flush();
            // Unpacking is attempted only when the whole copy finished without an IOException.
            bNeedUnzip= true;
        } catch(IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        }
        // The trailing slash is needed because unpackZip joins the path and the names by plain
        // concatenation.
        if (bNeedUnzip) unpackZip(dataDir.toString() + "/",filename);
    }
    /**
     * Streams everything from in to out in 8 KB chunks until end of stream; neither stream is
     * closed here, so the caller must close both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    /**
     * Extracts every entry of path+zipname under path: directory entries become folders through
     * mkdirs, and file entries are written in 8 KB chunks. Returns true only when the whole
     * archive was read without an IOException. Entry names are appended directly to path, so path
     * must end with a separator.
     */
    private static boolean unpackZip(String path, String zipname)
    {
        byte[] buffer = new byte[8192];
        boolean result = false;
        try (InputStream is = new FileInputStream(path + zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is)))
        {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();

                // A file entry whose parent folder has no directory entry of its own needs that
                // folder to exist already; otherwise FileOutputStream throws and extraction stops
                // with false.
                if ( ze.isDirectory() ) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }
                try (FileOutputStream fout = new FileOutputStream(path + filename))
                {
                    int count;
                    // zis.read returns -1 at the end of the current entry, not at the end of the
                    // whole archive.
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }

            result = true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Creates only the last path level. Returns true when the path already exists, even if it is a
     * regular file.
     */
    public static boolean CreateDirectory(String directoryPath) {
        File folder = new File(directoryPath);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        return success;
    }
    /**
     * Works like CreateDirectory, except that mkdirs also creates any missing parent folders.
     */
    public static boolean CreateDirectories(String directoryPath) {
        File folder = new File(directoryPath);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        return success;
    }
    public static void DeleteFileOrDirectory(String path) {
        File folder = new File(path);
        DeleteRecursive(folder);
    }
    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; the delete results are ignored.
     */
    private static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        fileOrDirectory.delete();
    }
    /**
     * If MODEL already starts with MANUFACTURER, only the model is used; otherwise the two are
     * joined with a space. The first letter is then capitalized. The prefix test is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * PNG is lossless, so the quality value of 100 has no effect. When needRecycle is true the
     * bitmap is recycled after encoding, and the caller must not use it afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * True for null, empty or whitespace-only strings; trim removes leading and trailing
     * characters up to U+0020.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0 || s.trim().length() == 0;
    }
    /**
     * Builds newline-separated name:value lines holding the package name, several string
     * resources, the versionCode and one manifest meta-data value, skipping any value that is
     * null. A null context gives an empty string, and a failed versionCode or meta-data lookup
     * only drops that line.
     */
    public static String GetMiscInfo(Context context) {
        String strResult = "";
        if (context != null) {
            String strPackageName = context.getPackageName();
            if (strPackageName != null) {
                strResult += "PackageName:";
                strResult += strPackageName;
                strResult += "\n";
            }
            String strLinkDetectionUrl = context.getString(R.string.ICMLinkDetectionURL);
            if (strLinkDetectionUrl != null) {
                strResult += "ICMLinkDetectionURL:";
                strResult += strLinkDetectionUrl;
                strResult += "\n";
            }
            String strTDPKitVersion = context.getString(R.string.tdpkit_version);
            if (strTDPKitVersion != null) {
                strResult += "tdpkit_version:";
                strResult += strTDPKitVersion;
                strResult += "\n";
            }
            String strTDPKitCustomURLScheme = context.getString(R.string.tdpkit_iqo_custom_url_scheme);
            if (strTDPKitCustomURLScheme != null) {
                strResult += "tdpkit_iqo_custom_url_scheme:";
                strResult += strTDPKitCustomURLScheme;
                strResult += "\n";
            }
            // The same variable is reused for the second URL scheme resource.
            strTDPKitCustomURLScheme = context.getString(R.string.tdpkit_tdp_custom_url_scheme);
            if (strTDPKitCustomURLScheme != null) {
                strResult += "tdpkit_tdp_custom_url_scheme:";
                strResult += strTDPKitCustomURLScheme;
                strResult += "\n";
            }

            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String strCurrentVersionCode = String.valueOf(pinfo.versionCode);
                if (strCurrentVersionCode != null) {
                    strResult += "versionCode:";
                    strResult += strCurrentVersionCode;
                    strResult += "\n";
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    String strJpushAppKey = bundle.getString("JPUSH_APPKEY");
                    if (strJpushAppKey != null) {
                        strResult += "JPUSH_APPKEY:";
                        strResult += strJpushAppKey;
                        strResult += "\n";
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                AegisLog.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                AegisLog.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

        }
        return strResult;
    }
    /**
     * Returns the app's data directory from its package info, falling back to the parent of the
     * files directory when that lookup fails. A null context gives an empty string.
     */
    public static String GetAppDir(Context context) {
        String strAppDir = "";
        if (context != null) {
            PackageManager m = context.getPackageManager();
            try {
                PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
                strAppDir = p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (strAppDir.isEmpty()) {
                strAppDir = context.getFilesDir().getParent();
            }
        }
        return strAppDir;
    }
    /**
     * Treats uri as a package name and returns true when the package manager knows it. A
     * NameNotFoundException or a null context gives false.
     */
    public static boolean appInstalledOrNot(Context context, String uri) {
        boolean app_installed = false;
        PackageManager pm = null;
        if (context == null) return app_installed;
        try {
            pm = context.getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * Returns "yes" when Bluetooth LE is present and switched on, and "errErrBLEOff" when it is
     * present but off. "errErrBLENotSupported" covers API levels below 18, no BLE system feature,
     * no default adapter, and any exception thrown along the way. The context must not be null on
     * API 18 and above, because getPackageManager is called outside the try block.
     */
    public static String isBLEEnabled(Context context) {
        String result = "yes";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PackageManager packageManager = context.getPackageManager();
            try {
                boolean hasBLE = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                if (hasBLE){
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        if(!mBluetoothAdapter.isEnabled()) {
                            AegisLog.d(TAG,"isBLEEnabled::BLE not turn on");
                            result = "errErrBLEOff";
                        }
                    } else {
                        result = "errErrBLENotSupported";
                    }

                } else {
                    AegisLog.d(TAG,"isBLEEnabled::doesn't have BLE");
                    result = "errErrBLENotSupported";
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = "errErrBLENotSupported";
            }

        } else {
            AegisLog.d(TAG,"isBLEEnabled::Api Level Lower than 18");
            result = "errErrBLENotSupported";
        }
        return result;
    }

    /**
     * Returns 1 on the first call and one more on each later call, across all threads.
     */
    public static int getID(){
        return idCounter.incrementAndGet();
    }
}
