/*
 * A VideoView that reports playback changes to a single listener and tags each call with the
 * handle given in setPlayPauseListener. The start, pause and resume overrides run the base method
 * first and then notify the listener. Playback completion is reported as onStop. Until a listener
 * is set, the overrides do only the base work.
 */
package hk.com.belnozo.TDPKit;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AegisVideoView extends VideoView {
    private static final String TAG = "TDPKit_AegisVideoView";

    /**
     * Here onStop is raised only when playback completes.
     */
    interface PlayPauseListener {
        void onPause(long handle);
        void onPlay(long handle);
        void onResume(long handle);
        void onStop(long handle);
    }

    private PlayPauseListener mListener;

    private long mHandle;
    public AegisVideoView(Context context) {
        super(context);
        // Only this code-only constructor sets a black background; views inflated from a layout
        // keep their XML attributes.
        this.setBackgroundColor(Color.BLACK);
    }

    public AegisVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AegisVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the completion listener on every call, so a completion listener set earlier through
     * setOnCompletionListener is lost.
     */
    public void setPlayPauseListener(PlayPauseListener listener, long handle) {
        mListener = listener;
        mHandle = handle;
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onStop(mHandle);
                }
            }
        });
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause(mHandle);
        }
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onPlay(mHandle);
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (mListener != null) {
            mListener.onResume(mHandle);
        }
    }

}
