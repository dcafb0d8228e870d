/*
 * A WebView that renders a page with JavaScript on, reports the URLs it loads to the native
 * engine, and can be zoomed, panned and captured to a JPEG. Both constructors run init, which sets
 * the settings and clients and exposes this object to page script as "android", so the page can
 * call resize. The caller sets the page id and native handle. URL reports wait for a nonzero
 * handle, but snapshot passes the handle as it is. scaleAtPoint and move record the transform that
 * snapshot uses to crop in screen-cast mode.
 */
package com.welvavia.rtc.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.rtc.impl.PanoCoursePageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import video.pano.rtc.impl.PLogger;

public class PanoWebView extends WebView {
  private static final String TAG = "PanoWebView";
  /**
   * Last scale and translation applied by scaleAtPoint or move. The view's own transform
   * properties are not read back, so these must stay in step with them.
   */
  private float mScale = 1.0f;
  private float mTranslateX = 0.0f;
  private float mTranslateY = 0.0f;
  private String mPageId;
  /**
   * Zero until setNativeHandle is called; while it is zero, URL changes are not reported.
   */
  private long mNativeHandle;

  public PanoWebView(Context context) {
    this(context, null);
  }

  public PanoWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    WebSettings webSettings = getSettings();
    webSettings.setSupportZoom(false);
    // Text zoom is pinned at 100 so the user's font-size setting does not change the page layout.
    int originalSize = webSettings.getTextZoom();
    if (originalSize != 100) {
      webSettings.setTextZoom(100);
    }

    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setPluginState(WebSettings.PluginState.ON);

    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);

    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setMediaPlaybackRequiresUserGesture(false);

    webSettings.setSavePassword(false);
    webSettings.setAllowFileAccess(true); // 设置允许访问文件数据

    webSettings.setAppCacheEnabled(false);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(false);

    setWebChromeClient(new WebChromeClient());
    setWebViewClient(new PanoWebViewClient());
    removeJavascriptInterface("searchBoxJavaBridge_");
    removeJavascriptInterface("accessibility");
    removeJavascriptInterface("accessibilityTraversal");
    // Page script sees this view as "android". Only methods marked @JavascriptInterface, here only
    // resize, can be called from it.
    addJavascriptInterface(this, "android");
  }

  public void setPageId(String pageId) {
    mPageId = pageId;
  }

  public String getPageId() {
    return mPageId;
  }

  @JavascriptInterface
  public void resize(final float height) {
    // JavaScript interface calls arrive on a WebView background thread, so the layout change is
    // posted to the UI thread. The height is rounded to nearest, e.g. 300.6 becomes 301.1, which
    // truncates to 301.
    post(() -> {
      final ViewGroup.LayoutParams layoutParams = getLayoutParams();
      layoutParams.height = (int) (height + 0.5f);
      setLayoutParams(layoutParams);
    });
  }

  public void setNativeHandle(long nativeHandle) {
    mNativeHandle = nativeHandle;
  }

  public void close() {
    // Clears the disk cache too, then destroys the view; it cannot be used afterwards.
    clearCache(true);
    clearHistory();
    destroy();
  }

  private class PanoWebViewClient extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      try {
        String decodeUrl = new String(url.getBytes(), "UTF-8");
        // Percent-decodes the URL, e.g. "a%20b" becomes "a b", before it is passed with the page
        // id to the factory.
        decodeUrl = URLDecoder.decode(decodeUrl, "UTF-8");
        if (mNativeHandle != 0) {
          PanoCoursePageFactory.onUrlChange(mNativeHandle, decodeUrl, mPageId);
        }
      } catch (UnsupportedEncodingException e) {
        PLogger.e(TAG, "decode url(" + url + ") err : " + e.getMessage());
      }

      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // The platform default passes the request's URL to the String overload above, so URL
      // reporting still runs through here.
      return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }
  }

  public void scaleAtPoint(float scale, float x, float y) {
    // With the pivot at the top-left, scaling grows from the origin. The shift is then applied in
    // screen pixels: scaleAtPoint(2, 200, 100) doubles the content and moves it 200 px left and
    // 100 px up.
    setPivotX(0);
    setPivotY(0);
    setScaleX(scale);
    setScaleY(scale);
    setTranslationX(-x);
    setTranslationY(-y);
    mScale = scale;
    mTranslateX = -x;
    mTranslateY = -y;
  }

  public void move(float x, float y) {
    // Unlike scaleAtPoint, x and y are used as given, not negated, and the scale is left
    // unchanged.
    setTranslationX(x);
    setTranslationY(y);
    mTranslateX = x;
    mTranslateY = y;
  }

  public void snapshot(String filename, boolean isScreenCast, int videoWidth, int videoHeight) {
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // draw paints the content at the view's unscaled size; the scale and translation set on the
    // view are not applied here.
    draw(canvas);

    int beginX = 0, beginY = 0, width = viewWidth, height = viewHeight;
    if (!isScreenCast) {
      // 按内容宽高比裁剪出居中区域
      if (videoWidth * viewHeight > videoHeight * viewWidth) {
        // Content is wider than the view. The ratios are compared by cross-multiplying. For a
        // 1000x1000 view and 1920x1080 content, height = 1000*1080/1920 = 562 and beginY = 219.
        height = viewWidth * videoHeight / videoWidth;
        beginY = (viewHeight - height) / 2;
      } else {
        // Content is taller or has the same ratio. For a 1000x1000 view and 720x1280 content,
        // width = 562 and beginX = 219.
        width = viewHeight * videoWidth / videoHeight;
        beginX = (viewWidth - width) / 2;
      }
    } else {
      // 按当前缩放和平移裁剪出可见区域
      beginX = (int) (-mTranslateX / mScale);
      // The screen offset is divided by the scale to give bitmap coordinates. After
      // scaleAtPoint(2, 200, 100), beginX = 100, beginY = 50, and width is half the view width.
      beginY = (int) (-mTranslateY / mScale);
      width = (int) (viewWidth / mScale);
      height = (int) (viewHeight / mScale);
    }

    // The crop rectangle must lie inside the drawn bitmap, or createBitmap throws
    // IllegalArgumentException, which this method does not catch.
    bitmap = Bitmap.createBitmap(bitmap, beginX, beginY, width, height);
    try {
      File file = new File(filename);
      // Closed before the engine is told, so the whole JPEG is on disk when it reads the file.
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
      }
      // Reached only after the file is written. On an IOException the error is logged and no
      // completion is reported.
      PanoCoursePageFactory.onSnapshotComplete(mNativeHandle, mPageId, filename);
    } catch (IOException e) {
      PLogger.e(TAG, "snapshot(" + filename + ") err : " + e.getMessage());
    }
  }
}
