/*
 * Plays one media URL in a SurfaceView centered in the frame and keeps it in step with a remote
 * play state. Remote updates arrive through updatePlayerStatus, which stores the play flag and
 * target position, then applies them at once if the player is prepared or later in onPrepared.
 * Local MediaController actions (start, pause, seekTo) and a 3-second progress loop on mHandler
 * report the player's state through the native onSyncPlayerStatus while mNativeHandle is nonzero.
 * The MediaPlayer goes from setMediaUrl through asynchronous preparation to onPrepared. stopPlay
 * resets it to idle, while close or detaching from the window releases it and clears the handle.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import video.pano.rtc.impl.PLogger;

public class PanoMediaPlayerView extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaController.MediaPlayerControl {
    private static final String TAG = "PanoMediaPlayerView";

    /**
     * Declared as a lock for the native handle, but nothing synchronizes on it.
     */
    private static final Object handleLock = new Object();
    /**
     * Zero means no native peer and reports are skipped; close and detaching set it back to zero.
     */
    private long mNativeHandle;

    private String mShapeId;

    private final SurfaceView mSurfaceView;

    /**
     * Video frame size from onVideoSizeChanged; while either is zero, updateSurfaceViewSize does
     * nothing.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * True from onPrepared until stopPlay; gates remote start, pause and seek, and whether touches
     * show the controller.
     */
    private boolean mIsPrepared = false;
    /**
     * Target position in milliseconds from the last remote update, applied by onPrepared when
     * preparation finishes after that update.
     */
    private int mSyncTS = 0;

    private final MediaController mediaController;

    private static final int SHOW_CONTROLLER = 1;
    private static final int HIDE_CONTROLLER = 2;
    private static final int UPDATE_PROGRESS = 3;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * created this view. Controller show and hide and the progress loop all go through it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_CONTROLLER:
                mediaController.show();
                break;
            case HIDE_CONTROLLER:
                mediaController.hide();
                break;
            // While playing, reports the current position and re-posts itself after 3000 ms. Once
            // playback stops, the loop ends until start() sends a new message.
            case UPDATE_PROGRESS:
                if (mPlayer != null) {
                    updateTime();
                    if (mPlayer.isPlaying()) {
                        mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 3000);
                    }
                }
                break;
            }
        }
    };

    private MediaPlayer mPlayer;
    private String mMediaUrl = "";

    /**
     * Intended play state: set by remote updates and overwritten with the actual state each time
     * syncPlayerStatus reports.
     */
    private boolean mIsPlay = false;
    private float mPlayTS = 0;

    /**
     * Allowed drift in milliseconds before a playing player is re-seeked to the remote position.
     */
    private static int kDefaultPlayReseekInterval = 3000;

    public PanoMediaPlayerView(Context context) {
        super(context);

        mSurfaceView = new SurfaceView(context);
        // Registering for surface callbacks lets surfaceCreated hand the display to the player
        // whenever the surface is created.
        mSurfaceView.getHolder().addCallback(this);
        LayoutParams lpSV = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lpSV.gravity = Gravity.CENTER;
        addView(mSurfaceView, lpSV);

        mediaController = new MediaController(context);
        // The controller is anchored to this frame and driven through this class's
        // MediaPlayerControl methods, so its buttons call start, pause and seekTo below.
        mediaController.setAnchorView(this);
        mediaController.setMediaPlayer(this);

        initPlayer();
    }

    /**
     * Same setup as the other constructor, except that the attributes also go to the SurfaceView.
     */
    public PanoMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSurfaceView = new SurfaceView(context, attrs);
        mSurfaceView.getHolder().addCallback(this);
        LayoutParams lpSV = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lpSV.gravity = Gravity.CENTER;
        addView(mSurfaceView, lpSV);

        mediaController = new MediaController(context);
        mediaController.setAnchorView(this);
        mediaController.setMediaPlayer(this);

        initPlayer();
    }

    /**
     * All five listener callbacks are routed to this object. It is called only from the
     * constructors, so a released player is never recreated.
     */
    private void initPlayer() {
        PLogger.i(TAG, "initPlayer");
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Clearing the handle first stops later reports. Reset then release frees the player, after
     * which mPlayer is null and the controller getters return 0.
     */
    public void close() {
        PLogger.i(TAG, "close");

        mNativeHandle = 0;

        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Leaves the player in the idle state after reset, so a new data source must be set before
     * playing again; until then remote status is only stored and the controller is hidden.
     */
    public void stopPlay() {
        PLogger.i(TAG, "stopPlay");

        mHandler.removeMessages(UPDATE_PROGRESS);
        mIsPrepared = false;
        mHandler.sendEmptyMessage(HIDE_CONTROLLER);
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Same teardown as close, reached when the parent removes this view; stopPlay runs first
        // to cancel the progress loop and hide the controller.
        mNativeHandle = 0;

        stopPlay();

        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setShapeId(String shapeId) {
        mShapeId = shapeId;
    }

    public String getShapeId() {
        return mShapeId;
    }

    public void setNativeHandle(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    /**
     * Preparation is asynchronous, so the player is usable only after onPrepared. An exception
     * from setDataSource or prepareAsync, such as a second call while the player is not idle, is
     * printed and swallowed, leaving the player unprepared.
     */
    public void setMediaUrl(String url) {
        mMediaUrl = url;

        try {
            // Set the data source
            mPlayer.setDataSource(mMediaUrl);
            mPlayer.prepareAsync();
            mPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        PLogger.i(TAG, "surfaceChanged " + w + "," + h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        PLogger.i(TAG, "surfaceCreated");
        // Attaches the new surface only if the player has not been released. The touch listener
        // below returns false, so touches on the surface still reach other handlers.
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }

        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mediaController != null && mIsPrepared) {
                    mediaController.show();
                }
                return false;
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        PLogger.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        PLogger.i(TAG, "onPrepared");
        // Applies the stored remote state: seeks to mSyncTS, using SEEK_CLOSEST on API 26 and
        // above for an exact position, then starts only if the last remote update asked to play.
        // It does not start the progress loop; that begins only with start().
        mediaController.setEnabled(true);
        mIsPrepared = true;
        mHandler.sendEmptyMessage(SHOW_CONTROLLER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPlayer.seekTo(mSyncTS, MediaPlayer.SEEK_CLOSEST);
        } else {
            mPlayer.seekTo(mSyncTS);
        }

        if (mIsPlay) {
            mPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        PLogger.i(TAG, "onCompletion");
        // Without looping, the player is paused at the end and the controller is shown for 5000
        // ms.
        if (!mPlayer.isLooping())
            mPlayer.pause();
        if (mediaController != null) {
            mediaController.show(5000);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PLogger.i(TAG, "onError " + what + "," + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        PLogger.i(TAG, "onSeekComplete " + mp.getCurrentPosition() / 1000.0f);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        PLogger.i(TAG, "onVideoSizeChanged " + width + ", " + height);
        mVideoWidth = width;
        mVideoHeight = height;

        // Posting defers the resize to this view's message queue instead of running it inside the
        // player callback.
        post(() ->updateSurfaceViewSize());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mediaController != null && mIsPrepared) {
            mediaController.show();
        }
        // Returning false leaves the gesture unconsumed, so after the down event the rest of the
        // gesture is not delivered here.
        return false;
    }

    private void updateTime() {
        syncPlayerStatus(mPlayer.getCurrentPosition());
    }

    // MediaController.MediaPlayerControl
    @Override
    public void start() {
        PLogger.i(TAG, "start");
        if (mPlayer != null) {
            mPlayer.start();
            // Starts the progress loop and reports the new playing state at once.
            mHandler.sendEmptyMessage(UPDATE_PROGRESS);

            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void pause() {
        PLogger.i(TAG, "pause");
        if (mPlayer != null) {
            mPlayer.pause();

            // Reports once here because mIsPlay is still true from playing; a pause while already
            // paused sends nothing.
            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void seekTo(int pos) {
        PLogger.i(TAG, "seekTo");
        if (mPlayer != null) {
            mPlayer.seekTo(pos);

            // A seek while paused is not reported, since syncPlayerStatus reports only when
            // playing or when mIsPlay is still true.
            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    public void updatePlayerStatus(boolean isPlay, float ts, boolean isRepeat) {
        PLogger.i(TAG, "updatePlayerStatus " + isPlay + ", ts:" + ts + ", " + isRepeat);
        mIsPlay = isPlay;
        // Before preparation the play state is only stored; onPrepared applies it.
        if (mIsPrepared && !mPlayer.isPlaying() && mIsPlay) {
            mPlayer.start();
        }

        if (mIsPrepared && mPlayer.isPlaying() && !mIsPlay) {
            mPlayer.pause();
        }

        // Seconds to milliseconds: ts 12.345 gives 12345. The value is stored even before
        // preparation so that onPrepared can apply it, though the seek itself needs a prepared
        // player.
        mSyncTS = (int) (ts * 1000);
        if (needSeekToTS(mSyncTS, isPlay)) {
            if (mIsPrepared) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mPlayer.seekTo(mSyncTS, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mPlayer.seekTo(mSyncTS);
                }
            }
        }

        // Looping is set on every update, whether or not the player is prepared.
        mPlayer.setLooping(isRepeat);
    }

    /**
     * The w and h arguments are not used; the fit is computed from this view's current getWidth
     * and getHeight.
     */
    public void updateSize(int w, int h) {
        updateSurfaceViewSize();
    }

    /**
     * While playing, it seeks only when the position is more than 3000 ms off: with ts 10000, a
     * position of 12500 stays put and 13500 seeks. When not playing, it always returns true.
     */
    private boolean needSeekToTS(int ts, boolean isPlay) {
        int curTS = mPlayer.getCurrentPosition();

        if (isPlay) {
            return curTS < ts-kDefaultPlayReseekInterval || curTS > ts+kDefaultPlayReseekInterval;
        }
        return true;
    }

    private void syncPlayerStatus(int ts) {
        PLogger.i(TAG, "syncPlayerStatus " + ts + "," + mPlayer.isPlaying());

        // Reports only when the player is playing or was last known to be playing, so a run of
        // paused states sends just the report that ends playback. ts is sent in seconds: 12345
        // becomes 12.345.
        if (mPlayer.isPlaying() || mIsPlay) {
            mIsPlay = mPlayer.isPlaying();

            if (mNativeHandle != 0) {
                onSyncPlayerStatus(mNativeHandle, mShapeId, mPlayer.isPlaying(), ts / 1000.0f, mPlayer.isLooping());
            }
        }
    }

    private void updateSurfaceViewSize() {
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            int surfaceWidth = 0;
            int surfaceHeight = 0;
            // Fits the video inside the view keeping its aspect ratio, centered by the surface's
            // gravity. A 1920x1080 video in an 800x600 view gives 1920*600 > 800*1080, so the
            // surface is 800 wide and 800*1080/1920 = 450 high.
            if (mVideoWidth * viewHeight > viewWidth * mVideoHeight) {
                surfaceWidth = viewWidth;
                surfaceHeight = viewWidth * mVideoHeight / mVideoWidth;
            } else {
                surfaceWidth = viewHeight * mVideoWidth / mVideoHeight;
                surfaceHeight = viewHeight;
            }

            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            if (lp instanceof LayoutParams) {
                LayoutParams flp = (LayoutParams) lp;
                flp.width = surfaceWidth;
                flp.height = surfaceHeight;
            }
            mSurfaceView.setLayoutParams(lp);
        }
    }

    /**
     * Implemented in native code; it receives the handle from setNativeHandle, the shape id, play
     * state, position in seconds and the looping flag.
     */
    public static native void onSyncPlayerStatus(long nativeHandle, String shapeId, boolean isPlaying, float ts, boolean isRepeat);
}
