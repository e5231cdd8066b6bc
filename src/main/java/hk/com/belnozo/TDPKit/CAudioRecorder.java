/*
 * Records mono AAC audio from the microphone into one fixed cache file per instance and stops
 * itself after a maximum number of seconds. StartRecord sets up the recorder and a one-second
 * timer; each tick reports the elapsed seconds to the activity's GL view and calls StopRecord once
 * the limit is reached. StopRecord copies the recording to a new, uniquely named file and reports
 * its path and duration. CancelRecord deletes the file instead, and every start, stop and cancel
 * is forwarded to the GL view.
 */
package hk.com.belnozo.TDPKit;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CAudioRecorder {
    private static final String TAG = "TDPKit_CAudioRecorder";
    /**
     * Fixed for the lifetime of the instance, so each recording overwrites the same file.
     * StopRecord therefore hands out a copy under its own name, which the next recording cannot
     * overwrite.
     */
    private String mFileName;
    private MediaRecorder mRecorder = null;
    private TDPResidentActivity mActivity;
    private Timer mTimer;
    /**
     * Elapsed seconds, incremented on the Timer thread and read again in StopRecord.
     */
    private int nCurrentDuration = 0;
    /**
     * Limit in seconds; it is 15 whenever no positive duration is given.
     */
    private int nMaxDuration = 0;

    public CAudioRecorder(TDPResidentActivity activity) {
        mActivity = activity;
        mFileName = mActivity.getCacheDir().toString() + "/";
        mFileName += UUID.randomUUID().toString();
        mFileName += ".m4a";
        nCurrentDuration = 0;
        nMaxDuration = 15;
    }

    /**
     * Copies the whole file in 1 KB chunks.
     */
    private void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


    /**
     * Returns the new path, or an empty string if the copy threw; StopRecord uses this to choose
     * between success and fail.
     */
    private String makeCopy() {
        String newFileName = mActivity.getCacheDir().toString() + "/";
        newFileName += UUID.randomUUID().toString();
        newFileName += ".m4a";
        File srcFile = new File(mFileName);
        File dstFile = new File(newFileName);
        try {
            copy(srcFile, dstFile);
        } catch (Exception e) {
            AegisLog.e(TAG, "copy failed.");
            newFileName = "";
        }
        return newFileName;
    }

    /**
     * A recording already in progress is cancelled first, which deletes its file and sends a
     * cancel event before the new recording starts. If the recorder can't be prepared, the timer
     * and recorder are released and a failed stop is reported instead of a start.
     */
    public synchronized void StartRecord(final int duration) {
        if (mRecorder != null) {
            CancelRecord();
        }
        // For example, a duration of 0 or -3 gives 15 seconds, while 30 gives 30.
        if (duration <= 0)
            nMaxDuration = 15;
        else
            nMaxDuration = duration;
        AegisLog.d(TAG, "StartRecord");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(8000);
        mRecorder.setAudioEncodingBitRate(16000);
        mRecorder.setOutputFile(mFileName);
        // The encoder is set after the output format, the order MediaRecorder requires.
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        nCurrentDuration = 0;
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                nCurrentDuration++;
                mActivity.getAegisGLView().ForwardOnRecordTimeChange(nCurrentDuration);
                if (nCurrentDuration >= nMaxDuration) {
                    StopRecord();
                }
            }
        };
        // The first tick runs at once, so the first reported time is 1. With a limit of 15,
        // StopRecord runs on the fifteenth tick, about 14 seconds after the start.
        mTimer.schedule(task, 0, 1000);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            AegisLog.e(TAG, "MediaRecorder prepare() failed");
            mTimer.cancel();
            mTimer = null;
            mRecorder.release();
            mRecorder = null;
            mActivity.getAegisGLView().ForwardOnStopRecord("", 0, "fail", "aac");
            return;
        }
        mRecorder.start();
        mActivity.getAegisGLView().ForwardOnStartRecord();
    }

    /**
     * Does nothing when no recording is active. Otherwise it stops the timer and the recorder,
     * deletes the recording and reports the cancel.
     */
    public synchronized void CancelRecord() {
        AegisLog.d(TAG, "CancelRecord");
        if (mRecorder != null) {
            // The timer is cancelled first so that no later tick fires while the recorder is torn
            // down.
            mTimer.cancel();
            mTimer = null;
            mRecorder.setOnErrorListener(null);
            // An exception from stop, as when nothing was recorded, is only printed; the
            // recorder is released and its reference cleared either way.
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            File file = new File(mFileName);
            // Delete the file.
            boolean deleted = file.delete();
            if (!deleted) {
                AegisLog.d(TAG, "Can't delete: " + mFileName);
            }

            mActivity.getAegisGLView().ForwardOnCancelRecord();
        }

    }

    /**
     * Also called from the Timer thread when the limit is reached, and does nothing when no
     * recording is active. Otherwise it finishes the file and copies it. On success it reports the
     * copy's path with the elapsed seconds and "success"; if stop or the copy failed it reports an
     * empty path, zero and "fail".
     */
    public synchronized void StopRecord() {
        AegisLog.d(TAG, "StopRecord");
        if (mRecorder != null) {
            mTimer.cancel();
            mTimer = null;
            mRecorder.setOnErrorListener(null);
            // A recording that stop rejects, as when nothing was recorded, is not copied.
            boolean stopped = true;
            try {
                mRecorder.stop();
            } catch (Exception e) {
                stopped = false;
                e.printStackTrace();
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            String filename = stopped ? makeCopy() : "";

            if (filename.length() > 0) {
                mActivity.getAegisGLView().ForwardOnStopRecord(filename, nCurrentDuration, "success", "aac");
            } else {
                mActivity.getAegisGLView().ForwardOnStopRecord("", 0, "fail", "aac");
            }
            AegisLog.d(TAG, "recorded : " + mFileName);
            AegisLog.d(TAG, "new path : " + filename);

        }

    }


}
