/*
 * Hosts a course page's layers in one frame: the RtcWbView created in the constructor, web pages
 * keyed by page id and media players keyed by shape id. Most commands post a Runnable, so children
 * are added, removed or changed on the UI thread in the order the commands were issued.
 * scaleAtPoint, move and snapShot instead act at once on the calling thread. Each command finds
 * its target by scanning the children with getWebViewById or getMediaPlayerViewById, and does
 * nothing when the id is empty or unknown. Web pages are inserted at index 0, below the RtcWbView,
 * while media players are appended above it.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import video.pano.rtc.impl.PLogger;

public class PanoCoursePageView extends FrameLayout {
    private static final String TAG = "PanoCoursePageView";

    // 挂载到此pageview下的RtcWbView
    private final RtcWbView mRtcWbView;

    private boolean mIsOpaque = true;

    public PanoCoursePageView(Context context) {
        this(context, null);
    }

    public PanoCoursePageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化RtcWbView
        mRtcWbView = new RtcWbView(context, attrs);
        // As the first child the RtcWbView starts at index 0. Web pages inserted later at index 0
        // draw underneath it, while media players appended with index -1 draw on top.
        addView(mRtcWbView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public RtcWbView getAttachRtcWbView() {
        return mRtcWbView;
    }

    /**
     * The RtcWbView is set GONE, switched to the inverse flag and made VISIBLE again within one
     * posted task, so no frame is drawn while it is hidden. isOpaque true means
     * setTransparent(false).
     */
    public void setOpaque(boolean isOpaque) {
        post(() -> {
            PLogger.i(TAG, "setOpaque " + isOpaque + mIsOpaque);

            mRtcWbView.setVisibility(GONE);

            mRtcWbView.setTransparent(!isOpaque);

            mRtcWbView.setVisibility(VISIBLE);
        });
    }

    /**
     * Creates a new PanoWebView on every call without checking for an existing one with the same
     * pageId. Because each is inserted at index 0, a later duplicate comes first in the child scan
     * and is the one later commands reach.
     */
    public void open(final String pageId, final long nativeHandle, final String url) {
        post(() -> {
            PanoWebView webView = new PanoWebView(getContext());

            webView.setPageId(pageId);

            addView(webView,0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(url);

            webView.setNativeHandle(nativeHandle);

            PLogger.i(TAG, "open " + pageId);
        });
    }

    /**
     * Only hides the page: it stays a child with its state, unlike close, which shuts it down and
     * removes it.
     */
    public void hide(final String pageId) {
        post(() -> {
            PanoWebView webView = getWebViewById(pageId);
            if (webView != null) {
                webView.setVisibility(View.GONE);

                PLogger.i(TAG, "hide " + pageId);
            }
        });
    }

    public void show(String pageId) {
        post(() -> {
            PanoWebView webView = getWebViewById(pageId);
            if (webView != null) {
                // Removing and re-inserting at index 0 moves the page to the bottom of the child
                // order, beneath the RtcWbView and every other child, before it is made visible.
                removeView(webView);

                addView(webView,0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.VISIBLE);

                PLogger.i(TAG, "show " + pageId);
            }
        });
    }

    /**
     * Calls the page's own close before detaching it; an unknown id leaves the children unchanged.
     */
    public void close(String pageId) {
        post(() -> {
            PanoWebView webView = getWebViewById(pageId);
            if (webView != null) {
                webView.close();

                removeView(webView);

                PLogger.i(TAG, "close " + pageId);
            }
        });
    }

    /**
     * Changes this view's own size through the layout params its parent assigned, so the view must
     * already have been added to a parent when the task runs. Values may be pixels or the
     * MATCH_PARENT and WRAP_CONTENT constants.
     */
    public void resize(int width, int height) {
        post(() -> {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        });
    }

    /**
     * No callback is passed, so the script's result is discarded; an empty or unknown pageId makes
     * the task a no-op.
     */
    public void evaluateJavaScript(String pageId, String javascript) {
        post(() -> {
            PanoWebView webView = getWebViewById(pageId);
            if (webView != null) {
                webView.evaluateJavascript(javascript, null);
            }
        });
    }

    /**
     * Unlike the posted commands, the child scan and the zoom run immediately on the calling
     * thread.
     */
    public void scaleAtPoint(String pageId,final float scale, float x, float y) {
        PanoWebView webView = getWebViewById(pageId);
        if (webView != null) {
            webView.scaleAtPoint(scale, x, y);
        }
    }

    /**
     * The offsets are negated before being forwarded: move(id, 10, -5) calls webView.move(-10, 5).
     * Like scaleAtPoint, this runs on the calling thread.
     */
    public void move(String pageId, float dx, float dy) {
        PanoWebView webView = getWebViewById(pageId);
        if (webView != null) {
            webView.move(-dx, -dy);
        }
    }

    public void snapShot(String pageId, String folderPath, boolean forViewArea, int width, int height) {
        PanoWebView webView = getWebViewById(pageId);
        if (webView != null) {
            // The file name depends only on pageId: pageId p1 and folderPath /data/shots give
            // /data/shots/whiteboard_snapshot_p1.jpg, so repeated snapshots of one page target one
            // path.
            String fileName = "whiteboard_snapshot_" + pageId + ".jpg";
            String filepath = folderPath + File.separator + fileName;
            webView.snapshot(filepath, forViewArea, width, height);
        }
    }

    /**
     * Index -1 appends the player as the last child, so it draws above the RtcWbView and all web
     * pages. It fills the frame until updateMediaRgn sets its region, and setMediaUrl begins
     * preparation before the native handle is set.
     */
    public void openMedia(final String shapeId, final long nativeHandle, final String url) {
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = new PanoMediaPlayerView(getContext());
            mediaPlayerView.setShapeId(shapeId);
            mediaPlayerView.setBackgroundColor(Color.BLACK);
            addView(mediaPlayerView,-1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mediaPlayerView.setMediaUrl(url);

            mediaPlayerView.setNativeHandle(nativeHandle);

            PLogger.i(TAG, "openMedia " + shapeId);
        });
    }

    /**
     * The player stays attached while hidden, so its playback state survives until showMedia makes
     * it visible again.
     */
    public void hideMedia(String shapeId) {
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                mediaPlayerView.setVisibility(GONE);

                PLogger.i(TAG, "hideMedia " + shapeId);
            }
        });
    }

    public void showMedia(final String shapeId) {
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                // Brings this media view to the top of the stack without detaching it, since
                // detaching releases its player.
                mediaPlayerView.bringToFront();
                mediaPlayerView.setVisibility(VISIBLE);
                PLogger.i(TAG, "showMedia " + shapeId);
            }
        });
    }

    /**
     * The player's close releases its MediaPlayer before removal, so the release in its detach
     * callback finds nothing left to free.
     */
    public void closeMedia(String shapeId) {
        PLogger.i(TAG, "closeMedia " + shapeId);
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                mediaPlayerView.close();

                removeView(mediaPlayerView);
                PLogger.i(TAG, "closeMedia " + shapeId);
            }
        });
    }

    /**
     * The view stays in place and visible; only its player is stopped.
     */
    public void stopMedia(String shapeId) {
        PLogger.i(TAG, "stopMedia " + shapeId);
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                mediaPlayerView.stopPlay();
                PLogger.i(TAG, "stopMedia " + shapeId);
            }
        });
    }

    /**
     * Turns the shape's edges into margins and size. Left 10.7, top 20, right 110.2 and bottom 70
     * give leftMargin 10, topMargin 20, width 99 (99.5 truncated) and height 50.
     */
    public void updateMediaRgn(final String shapeId,final float left,final float top,final float right,final float bottom) {
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                ViewGroup.LayoutParams lp = mediaPlayerView.getLayoutParams();
                // LayoutParams here is FrameLayout.LayoutParams inherited as a nested class, which
                // children added by this frame carry.
                if (lp instanceof LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.leftMargin = (int) left;
                    flp.topMargin = (int) top;
                    flp.width = (int) (right - left);
                    flp.height = (int) (bottom - top);
                    mediaPlayerView.setLayoutParams(flp);
                }

                mediaPlayerView.updateSize((int)(right - left), (int)(bottom - top));
            }
        });
    }

    /**
     * ts is a position in seconds; the player converts it to milliseconds.
     */
    public void updateMediaStatus(final String shapeId, final boolean isPlay,final float ts,final boolean isRepeat) {
        post(() -> {
            PanoMediaPlayerView mediaPlayerView = getMediaPlayerViewById(shapeId);
            if (mediaPlayerView != null) {
                mediaPlayerView.updatePlayerStatus(isPlay, ts, isRepeat);
            }
        });
    }

    /**
     * Linear scan in child order that returns the first PanoWebView whose id equals pageId. A null
     * or empty pageId matches nothing, and a page whose own id is null is never matched because
     * equals is called on pageId.
     */
    private PanoWebView getWebViewById(String pageId) {
        if (TextUtils.isEmpty(pageId)) {
            return null;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child instanceof PanoWebView) {
                PanoWebView webView = (PanoWebView) child;
                if (pageId.equals(webView.getPageId())) {
                    return webView;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getWebViewById, over PanoMediaPlayerView children and their shape ids.
     */
    private PanoMediaPlayerView getMediaPlayerViewById(String shapeId) {
        if (TextUtils.isEmpty(shapeId)) {
            return null;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child instanceof PanoMediaPlayerView) {
                PanoMediaPlayerView mediaPlayerView = (PanoMediaPlayerView) child;
                if (shapeId.equals(mediaPlayerView.getShapeId())) {
                    return mediaPlayerView;
                }
            }
        }
        return null;
    }
}
