/*
 * Exposes gallery saving to native code: execAction reads a string map, picks a photo or video
 * save from its action entry and starts a background task, returning at once whether one was
 * started. The task later reports success or errFile through the native onResult, keyed by the
 * caller's randomKey and run on the GL view's event queue. Every task shares the native pointer
 * and activity given at construction.
 */
package hk.com.belnozo.TDPKit.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.provider.MediaStore;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.AegisUtility;
import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SaveToPhotoAlbum
{
	private static final String TAG = "TDPKit_SaveToPhotoAlbum";

    private TDPResidentActivity mActivity = null;

    private ExecResult execResult;
    /**
     * Handle passed back unchanged on each onResult call.
     */
    private long nativePtr = 0;

	public SaveToPhotoAlbum(long ptr, TDPResidentActivity activity)
	{
		nativePtr = ptr;
		mActivity = activity;
		AegisLog.d(TAG, "SaveToPhotoAlbum created : nativePtr ::" + nativePtr + "activity :" + activity);

		execResult = new ExecResult();
	}

	/**
	 * The result entry is success when a save task was started, otherwise the failed description,
	 * error. With no activity, nothing runs. E.g. action SavePhoto, randomKey k1, file /a.jpg
	 * returns success now and later calls onResult with k1 and success or errFile.
	 */
	public Map<String, String> execAction(Map<String,String> mapParams)
    {
		AegisLog.d(TAG, "SaveToPhotoAlbum::execAction");
		Map<String, String> mapRet= new HashMap<String, String>();
		mapRet.put("result", "error");

		if (mActivity != null)
        {
			execResult.reset();
			execResult = execActionInternal(mapParams);
			if (execResult.result)
				mapRet.put("result", "success");
			else
				mapRet.put("result", execResult.desc);
		}

		return mapRet;
	}

	private ExecResult execActionInternal(Map<String,String> mapParams)
	{
		ExecResult ret = new ExecResult();
		dump(mapParams);
		// A missing or unknown action keeps the default failed result.
		String action = mapParams.get("action");
		if (action != null)
        {
			if (action.equals("SavePhoto"))
				ret = savePhoto(mapParams);
			else if (action.equals("SaveVideo"))
				ret = saveVideo(mapParams);
		}

		return ret;
	}

	private ExecResult savePhoto(Map<String, String> map)
	{
		AegisLog.d(TAG, "-->SaveToPhotoAlbum::savePhoto");
		ExecResult ret = new ExecResult();
		String randomKey = map.get("randomKey");
		// A null or empty randomKey, or a null file, starts no task.
		if (randomKey != null && !randomKey.isEmpty())
		{
			String file = map.get("file");
			if (file != null)
			{
				// The action entry decides which task subclass does the insert.
				SavePhotoAsyncTask task = "SaveVideo".equals(map.get("action")) ? new SaveVideoAsyncTask(randomKey) : new SavePhotoAsyncTask(randomKey);
				task.execute(file);
				// Success here only means the task was queued.
				ret.result = true;
				ret.desc = "success";
			}
		}
		return ret;
	}

	private ExecResult saveVideo(Map<String, String> map)
	{
		AegisLog.d(TAG, "-->SaveToPhotoAlbum::saveVideo");
		// the same rules as savePhoto, which queues the video task for this action
		return savePhoto(map);
	}

	private void dump(Map<String,String> map)
	{
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			AegisLog.d(TAG, "---> key-value : "+  key + "==>" + val);
		}
	}

	private boolean fireOnResult(final String randomKey, final String result)
    {
		AegisLog.d(TAG, "onResult called: randomKey:" + randomKey + " result-> " + result);
		boolean ret = false;

		// A null or empty result, or a missing activity or GL view, sends nothing to native code
		// and returns false.
		if((result != null) && (!result.isEmpty()) && (mActivity != null) && (mActivity.getAegisGLView()  != null))
        {
			// The native callback is delivered on the GL thread
			mActivity.getAegisGLView().queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					onResult(nativePtr, randomKey, result);
				}
			});
			ret = true;
		}
		return ret;
	}

	private native void onResult(long nativePtr, String randomKey, String result);

	private class SavePhotoAsyncTask extends AsyncTask<String, Void, ExecResult>
	{
		private String randomKey;

		public SavePhotoAsyncTask(String key)
		{
			AegisLog.d(TAG, "SavePhotoAsyncTask::randomKey : " + key);
			randomKey = key;
		}

		protected ExecResult doInBackground(String... data)
		{
			ExecResult ret = new ExecResult();

			// Only the first path is read; execute is called with one.
			String image = data[0];
			AegisLog.d(TAG, "SavePhotoAsyncTask::doInBackground : " + image);

			try
			{
				// Any failure in the insert, including a bad path or a media store that stores
				// nothing, is reported as "errFile" rather than thrown.
				insert(image);
				ret.result = true;
				ret.desc = "success";
			}
			catch (Exception e)
			{
				ret.desc = "errFile";
				e.printStackTrace();
			}
			return ret;
		}

		protected void insert(String image) throws Exception
		{
			// A null return means nothing was stored; throwing makes doInBackground report
			// errFile.
			if (MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), image, "foo", "bar") == null)
				throw new IOException("not stored: " + image);
		}

		/**
		 * Runs on the main thread after the background work and forwards success or errFile to
		 * native code.
		 */
		protected void onPostExecute(ExecResult ret)
		{
			AegisLog.d(TAG, "SavePhotoAsyncTask::onPostExecute : " + ret.desc);
			fireOnResult(randomKey, ret.desc);
		}
	}

	/**
	 * Adds the video file to the gallery's video collection; the outcome reaches native code as
	 * for photos.
	 */
	private class SaveVideoAsyncTask extends SavePhotoAsyncTask
	{
		public SaveVideoAsyncTask(String key)
		{
			super(key);
		}

		@Override
		protected void insert(String file) throws Exception
		{
			File video = new File(file);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
			// The MIME type is video/mp4 whatever the file's extension.
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			ContentResolver resolver = mActivity.getContentResolver();
			// the file is opened before the row is inserted, so a missing file adds no row
			try (InputStream in = new FileInputStream(video);
				 OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)))
			{
				AegisUtility.copyFile(in, out);
			}
		}
	}
}
