/*
 * Wraps one whiteboard of a native engine behind the RtcWhiteboard interface. Most methods pass
 * mNativeHandle and their arguments to a native call and turn the int result into a QResult. The
 * native side keeps a current whiteboard id under the handle, and that id can differ from this
 * object's id. For that reason, view lifecycle events, open, close and drawer actions first switch
 * to this board's id and then switch back. Native events come back through the RtcWbCallbackImpl
 * methods, which map codes to enums and forward them to the registered callback. destroy clears
 * the file-info cache and zeroes the handle, so later close, leave and stop skip their native
 * calls.
 */
package com.welvavia.rtc.impl;

import android.view.Surface;
import android.view.ViewParent;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.WBClearType;
import com.welvavia.rtc.api.Constants.WBFillType;
import com.welvavia.rtc.api.Constants.WBFontStyle;
import com.welvavia.rtc.api.Constants.WBImageScalingMode;
import com.welvavia.rtc.api.Constants.WBImageState;
import com.welvavia.rtc.api.Constants.WBRoleType;
import com.welvavia.rtc.api.Constants.WBSnapshotMode;
import com.welvavia.rtc.api.Constants.WBToolType;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.WBDocContents;
import com.welvavia.rtc.api.WBDocConvertConfig;
import com.welvavia.rtc.api.WBDocInfo;
import com.welvavia.rtc.api.WBStamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.pano.rtc.impl.GlobalRef;

/**
 * Implements RtcWbCallbackImpl itself, so setCallback can hand this object to the native layer as
 * the sink for events.
 */
public class RtcWhiteboardImpl implements RtcWhiteboard, RtcWbCallbackImpl {
    private static final String TAG = "[pano]";

    /**
     * Engine handle passed to every native call. destroy sets it to 0, after which close, leave
     * and stop skip their native calls and return OK.
     */
    private long mNativeHandle;
    /**
     * Board id this wrapper switches to before view events, open, close and drawer actions; fixed
     * at construction.
     */
    private final String mWhiteboardId;
    /**
     * View attached by open and cleared by close; setToolType and setBackgroundColor touch it only
     * while it is non-null.
     */
    private RtcWbView mWbView;
    /**
     * Application listener, null until setCallback is called; every forwarding method checks it
     * before use.
     */
    private RtcWhiteboard.Callback mWbCallback;
    /**
     * Listener that open registers on mWbView, kept so close can remove that same instance.
     */
    private RtcWbView.Callback mViewCallback;
    private final RtcWbDrawer mWbDrawer;
    /**
     * Whether the touch drawer should run. It is true by default, changed only by
     * enableUIResponse, and read by open and close to decide whether to start or stop the drawer.
     */
    private boolean mEnableDrawer;
    /**
     * Per-file cache filled by getFileInfo; entries stay until destroy clears the map.
     */
    private final Map<String, WBDocInfo> mDocInfoMap;
    /**
     * Board id that was current when a drawer action began, restored when the action ends; it is a
     * field because begin and end arrive as separate calls.
     */
    private String mOldWhiteboardId;
    /**
     * Last background colour as packed ARGB, pushed to a PanoCoursePageView parent on open and on
     * each colour change; starts as opaque white.
     */
    private int mBgColor;

    /**
     * Package-private constructor: the drawer is bound to the handle and board id here, before any
     * view is attached.
     */
    RtcWhiteboardImpl(long nativeHandle, String wbId) {
        mNativeHandle = nativeHandle;
        mWhiteboardId = wbId;
        // Drawing actions are applied to this whiteboard, then the previously active one is restored
        mWbDrawer = new RtcWbDrawer(mNativeHandle, mWhiteboardId,new RtcWbDrawer.Callback(){
            @Override
            public void onActionBegin() {
                mOldWhiteboardId = WBGetCurrentWhiteboardId(getNativeHandle());
                WBSwitch(getNativeHandle(), mWhiteboardId);
            }

            @Override
            public void onActionEnd() {
                WBSwitch(getNativeHandle(), mOldWhiteboardId);
            }
        });
        // The drawer starts enabled, so the first open starts it unless enableUIResponse(false)
        // was called first.
        mEnableDrawer = true;
        mDocInfoMap = new HashMap<>();
        mBgColor = 0xFFFFFFFF;
    }

    @Override
    public QResult setCallback(RtcWhiteboard.Callback callback) {
        // Stores the listener locally, but the native layer is given this object, so events always
        // arrive here and reach whichever callback is stored at that moment; storing null silences
        // forwarding.
        mWbCallback = callback;
        WBSetCallback(mNativeHandle, this);
        return QResult.OK;
    }

    @Override
    public QResult setRoleType(WBRoleType role) {
        // Enums are sent as their int value and the native result goes through QResult.valueOf,
        // the pattern most wrappers below follow.
        int ret = WBSetRoleType(mNativeHandle, role.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult open(RtcWbView view) {
        // Each view event makes this board current, runs one native step, then restores the board
        // that was current before, so a view for this board never acts on another.
        mViewCallback = new RtcWbView.Callback() {
            @Override
            public void onViewReady(int width, int height) {
                String wbId = WBGetCurrentWhiteboardId(getNativeHandle());
                WBSwitch(getNativeHandle(), mWhiteboardId);
                // The open result is dropped here; only the direct open call further down reports
                // a code.
                WBOpen(getNativeHandle(), view.getHolder().getSurface());
                WBSwitch(getNativeHandle(), wbId);
            }

            @Override
            public void onViewSizeChanged(int width, int height) {
                String wbId = WBGetCurrentWhiteboardId(getNativeHandle());
                WBSwitch(getNativeHandle(), mWhiteboardId);
                // Width and height come straight from the view's size-change event.
                WBUpdateViewSize(getNativeHandle(), width, height);
                WBSwitch(getNativeHandle(), wbId);
            }

            @Override
            public void onViewDestroyed() {
                String wbId = WBGetCurrentWhiteboardId(getNativeHandle());
                WBSwitch(getNativeHandle(), mWhiteboardId);
                WBClose(getNativeHandle());
                WBSwitch(getNativeHandle(), wbId);
            }
        };
        // The callback is registered before the readiness check, so a view that becomes ready
        // later still opens the surface through onViewReady.
        view.addCallback(mViewCallback);
        mWbView = view;
        // Only a PanoCoursePageView parent receives the stored colour; any other parent is left
        // unchanged.
        ViewParent parent = mWbView.getParent();
        if (parent instanceof PanoCoursePageView) {
            ((PanoCoursePageView) parent).setBackgroundColor(mBgColor);
        }
        // The drawer follows mEnableDrawer, so enableUIResponse(false) before open keeps the
        // drawer from starting.
        if (mEnableDrawer) {
            mWbDrawer.start(GlobalRef.applicationContext,view);
        }
        // A view that is already ready has its surface opened now, and the native code is
        // returned; otherwise open reports OK and the surface opens later in onViewReady.
        if (view.isViewReady()) {
            // Same switch-and-restore as onViewReady, so the surface opens on this board.
            String wbId = WBGetCurrentWhiteboardId(getNativeHandle());
            WBSwitch(getNativeHandle(), mWhiteboardId);
            int ret = WBOpen(mNativeHandle, view.getHolder().getSurface());
            WBSwitch(getNativeHandle(), wbId);
            return QResult.valueOf(ret);
        } else {
            return QResult.OK;
        }
    }

    @Override
    public QResult close() {
        // Stops the drawer under the same flag that open and enableUIResponse use to start it.
        if (mEnableDrawer) {
            mWbDrawer.stop();
        }
        // Removing the view callback first keeps later view events from reopening or resizing this
        // board.
        if (mWbView != null) {
            mWbView.removeCallback(mViewCallback);
            mViewCallback = null;
            mWbView = null;
        }
        // A zero handle means destroy already ran, so no native close is attempted.
        if (mNativeHandle != 0) {
            // Same switch-and-restore as onViewDestroyed, so only this board is closed.
            String wbId = WBGetCurrentWhiteboardId(mNativeHandle);
            WBSwitch(mNativeHandle, mWhiteboardId);
            int ret = WBClose(mNativeHandle);
            WBSwitch(mNativeHandle, wbId);
            return QResult.valueOf(ret);
        } else {
            return QResult.OK;
        }
    }

    @Override
    public QResult leave() {
        // close runs first, so the view and drawer are detached before the native leave; only the
        // leave code is returned.
        close();
        if (mNativeHandle != 0) {
            int ret = WBLeave(mNativeHandle);
            return QResult.valueOf(ret);
        } else {
            return QResult.OK;
        }
    }

    @Override
    public QResult stop() {
        // Same order as leave: local teardown, then the native stop, whose code alone is returned.
        close();
        if (mNativeHandle != 0) {
            int ret = WBStop(mNativeHandle);
            return QResult.valueOf(ret);
        } else {
            return QResult.OK;
        }
    }

    /**
     * The drawer and view callbacks read the handle through this method when each event fires, so
     * they see 0 after destroy.
     */
    long getNativeHandle() {
        return mNativeHandle;
    }

    void destroy() {
        // After close, the doc cache is emptied and the handle zeroed, so the zero-handle branches
        // in close, leave and stop take over.
        close();
        mDocInfoMap.clear();
        mNativeHandle = 0;
    }

    @Override
    public String getCurrentWhiteboardId() {
        // Returns the native current id. Because of the switch-and-restore steps, this is the
        // board that was active before, not necessarily mWhiteboardId.
        return WBGetCurrentWhiteboardId(mNativeHandle);
    }

    @Override
    public QResult setCurrentScaleFactor(float scale) {
        int ret = WBSetCurrentScaleFactor(mNativeHandle, scale);
        return QResult.valueOf(ret);
    }

    @Override
    public int getCurrentPageNumber() {
        return WBGetCurrentPageNumber(mNativeHandle);
    }

    @Override
    public int getTotalNumberOfPages() {
        return WBGetTotalNumberOfPages(mNativeHandle);
    }

    @Override
    public float getCurrentScaleFactor() {
        return WBGetCurrentScaleFactor(mNativeHandle);
    }

    @Override
    public QResult setBackgroundImage(String imageUrl) {
        // The page comes from the native current page at the moment of the call.
        int pageNo = getCurrentPageNumber();
        int ret = WBSetBackgroundImage(mNativeHandle, imageUrl, pageNo);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setBackgroundImage(String imageUrl, int pageNo) {
        int ret = WBSetBackgroundImage(mNativeHandle, imageUrl, pageNo);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setToolType(WBToolType type) {
        // Tool None puts the view in pass-through and any other tool turns pass-through off. This
        // happens before the native call, and only while a view is attached.
        if (null != mWbView) {
            mWbView.setPassThrough(type == WBToolType.None);
        }
        int ret = WBSetToolType(mNativeHandle, type.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public WBToolType getToolType() {
        int type = WBGetToolType(mNativeHandle);
        return WBToolType.valueOf(type);
    }

    @Override
    public RtcWbView getAttachedRtcWbView() {
        return mWbView;
    }

    @Override
    public QResult setLineWidth(int size) {
        int ret = WBSetLineWidth(mNativeHandle, size);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFillType(WBFillType type) {
        int ret = WBSetFillType(mNativeHandle, type.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFillColor(int color) {
        // Splits packed ARGB into 0..1 floats. For 0x80FF0000, r is 1.0, g and b are 0, and a is
        // 128/255, about 0.502.
        float r = ((color & 0x00FF0000) >> 16) / 255.f;
        float g = ((color & 0x0000FF00) >> 8) / 255.f;
        float b = (color & 0x000000FF) / 255.f;
        // The unsigned shift keeps alpha in 0..255 when the top bit is set; a signed shift would
        // turn 0x80 into -128.
        float a = (color >>> 24) / 255.f;
        return setFillColor(r, g, b, a);
    }

    @Override
    public QResult setFillColor(float r, float g, float b, float a) {
        int ret = WBSetFillColor(mNativeHandle, r, g, b, a);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setForegroundColor(int color) {
        // Same ARGB split as setFillColor(int), forwarded to the float overload.
        float r = ((color & 0x00FF0000) >> 16) / 255.f;
        float g = ((color & 0x0000FF00) >> 8) / 255.f;
        float b = (color & 0x000000FF) / 255.f;
        float a = (color >>> 24) / 255.f;
        return setForegroundColor(r, g, b, a);
    }

    @Override
    public QResult setForegroundColor(float r, float g, float b, float a) {
        int ret = WBSetForegroundColor(mNativeHandle, r, g, b, a);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setBackgroundColor(int color) {
        // Same ARGB split again; the float overload below repacks the channels for the parent
        // view.
        float r = ((color & 0x00FF0000) >> 16) / 255.f;
        float g = ((color & 0x0000FF00) >> 8) / 255.f;
        float b = (color & 0x000000FF) / 255.f;
        float a = (color >>> 24) / 255.f;
        return setBackgroundColor(r, g, b, a);
    }

    @Override
    public QResult setBackgroundColor(float r, float g, float b, float a) {
        // Each channel is scaled by 255 and truncated, so r = 0.5 gives 127 and a = 1.0 gives 255.
        // The mask keeps each channel to eight bits so the shifts cannot spill into a neighbour.
        int alpha = ((int) (a * 255.f)) & 0xFF;
        int red = ((int) (r * 255.f)) & 0xFF;
        int green = ((int) (g * 255.f)) & 0xFF;
        int blue = ((int) (b * 255.f)) & 0xFF;
        mBgColor = (alpha << 24) | (red << 16) | (green << 8) | blue;
        // The colour is cached even with no view attached, so a later open still applies it.
        if (mWbView != null) {
            ViewParent parent = mWbView.getParent();
            if (parent instanceof PanoCoursePageView) {
                ((PanoCoursePageView) parent).setBackgroundColor(mBgColor);
            }
        }
        // The native board receives the original floats, not the truncated ints used for the
        // parent view.
        int ret = WBSetBackgroundColor(mNativeHandle, r, g, b, a);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setBackgroundImageScalingMode(WBImageScalingMode mode) {
        int ret = WBSetBackgroundImageScalingMode(mNativeHandle, mode.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontStyle(WBFontStyle style) {
        int ret = WBSetFontStyle(mNativeHandle, style.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFontSize(int size) {
        int ret = WBSetFontSize(mNativeHandle, size);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult addStamp(WBStamp stamp) {
        // Stamp fields are passed one by one; the WBStamp object itself is not kept.
        int ret = WBAddStamp(mNativeHandle, stamp.stampId, stamp.path, stamp.resizable);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setStamp(String stampId) {
        int ret = WBSetStamp(mNativeHandle, stampId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult undo() {
        int ret = WBUndo(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult redo() {
        int ret = WBRedo(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult addPage(boolean autoSwitch) {
        int ret = WBAddPage(mNativeHandle, autoSwitch);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult insertPage(int pageNo, boolean autoSwitch) {
        int ret = WBInsertPage(mNativeHandle, pageNo, autoSwitch);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult removePage(int pageNo) {
        // The one-argument form passes false, so the current page is never moved to the next one
        // after removal.
        int ret = WBRemovePage(mNativeHandle, pageNo, false);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult removePage(int pageNo, boolean switchNext) {
        int ret = WBRemovePage(mNativeHandle, pageNo, switchNext);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult gotoPage(int pageNo) {
        int ret = WBGotoPage(mNativeHandle, pageNo);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult prevPage() {
        int ret = WBPrevPage(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult nextPage() {
        int ret = WBNextPage(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult addImageFile(String imageUrl) {
        int ret = WBAddImage(mNativeHandle, imageUrl);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult addAudioFile(String mediaUrl) {
        int ret = WBAddAudio(mNativeHandle, mediaUrl);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult addVideoFile(String mediaUrl) {
        int ret = WBAddVideo(mNativeHandle, mediaUrl);
        return QResult.valueOf(ret);
    }

    @Override
    public String addBackgroundImages(List<String> urls) {
        return WBAddBackgroundImages(mNativeHandle, urls);
    }

    @Override
    public String addH5File(String url, String downloadUrl) {
        return WBAddH5File(mNativeHandle, url, downloadUrl);
    }

    @Override
    public String addDoc(WBDocContents contents) {
        // Public fields are copied into a WBDocContentsImpl, the type the native signature takes.
        WBDocContentsImpl jcontent = new WBDocContentsImpl();
        jcontent.setName(contents.name);
        jcontent.setUrls(contents.urls);
        jcontent.setDocId(contents.docId);
        return WBAddDoc(mNativeHandle, jcontent);
    }

    @Override
    public String createDoc(List<String> imageUrls) {
        return WBCreateDocWithImages(mNativeHandle, imageUrls);
    }

    @Override
    public String createDoc(String filePath) {
        return WBCreateDocWithFilePath(mNativeHandle, filePath);
    }

    @Override
    public String createDoc(String filePath, WBDocConvertConfig config) {
        // Only the conversion type's int value and the thumbnail flag reach the native call.
        WBDocConvertConfigImpl jConfig = new WBDocConvertConfigImpl();
        jConfig.setType(config.type.getValue());
        jConfig.setNeedThumb(config.needThumb);
        return WBCreateDocWithConfig(mNativeHandle, filePath, jConfig);
    }

    @Override
    public QResult deleteDoc(String fileId) {
        int ret = WBDeleteDoc(mNativeHandle, fileId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult switchDoc(String fileId) {
        int ret = WBSwitchDoc(mNativeHandle, fileId);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult saveDocToImages(String fileId, String outputDir) {
        int ret = WBSaveDocToImages(mNativeHandle, fileId, outputDir);
        return QResult.valueOf(ret);
    }

    @Override
    public List<String> enumerateFiles() {
        String[] array = WBEnumFiles(mNativeHandle);
        // A null native array becomes an empty list, so callers never receive null.
        if (null == array) return new ArrayList<>();

        // The result is copied into an ArrayList because Arrays.asList alone is fixed-size; the
        // copy lets the caller add or remove entries.
        return new ArrayList<>(Arrays.asList(array));
    }

    @Override
    public String getCurrentFileId() {
        return WBGetCurrentFileId(mNativeHandle);
    }

    @Override
    public WBDocInfo getFileInfo(String fileId) {
        // The first lookup for a fileId queries the native side and caches a WBDocInfo with id,
        // name and creator. Later lookups return that cached object without a native call, even if
        // the file has changed since.
        if (null == mDocInfoMap.get(fileId)) {
            WBDocInfoImpl docInfo = new WBDocInfoImpl();
            // The native call fills docInfo in place rather than returning a new object.
            WBGetFileInfo(mNativeHandle, fileId, docInfo);

            WBDocInfo info = new WBDocInfo();
            info.fileId = docInfo.getFileID();
            info.name = docInfo.getName();
            info.creator = docInfo.getCreator();
            mDocInfoMap.put(fileId, info);
        }
        return mDocInfoMap.get(fileId);
    }

    @Override
    public QResult clearContents(boolean curPage, WBClearType type) {
        int ret = WBClearContents(mNativeHandle, curPage, type.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult clearUserContents(long userId, boolean curPage, WBClearType type) {
        int ret = WBClearUserContents(mNativeHandle, userId, curPage, type.getValue());
        return QResult.valueOf(ret);
    }

    @Override
    public QResult snapshot(WBSnapshotMode mode, String outputDir) {
        int ret = WBSnapshot(mNativeHandle, mode.getValue(), outputDir);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult startShareVision() {
        int ret = WBStartShareVision(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult stopShareVision() {
        int ret = WBStopShareVision(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult startFollowVision() {
        int ret = WBStartFollowVision(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult stopFollowVision() {
        int ret = WBStopFollowVision(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult syncVision() {
        int ret = WBSyncVision(mNativeHandle);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult sendMessage(long userId, byte[] msg) {
        int ret = WBSendMessage(mNativeHandle, userId, msg);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult broadcastMessage(byte[] msg) {
        int ret = WBBroadcastMessage(mNativeHandle, msg);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult setFileCachePath(String path) {
        int ret = WBSetFileCachePath(mNativeHandle, path);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult enableUIResponse(boolean enable) {
        // The drawer is started or stopped only when the flag actually changes and a view is
        // attached. With no view, only the flag changes, and open acts on it later.
        if (enable && !mEnableDrawer) {
            if (mWbView != null) {
                mWbDrawer.start(GlobalRef.applicationContext,mWbView);
            }
        } else if (!enable && mEnableDrawer) {
            if (mWbView != null) {
                mWbDrawer.stop();
            }
        }
        mEnableDrawer = enable;
        return QResult.OK;
    }

    @Override
    public QResult enableShowDraws(boolean enable) {
        int ret = WBEnableShowDraws(mNativeHandle, enable);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult enableScaleMove(boolean enable) {
        int ret = WBEnableScaleMove(mNativeHandle, enable);
        return QResult.valueOf(ret);
    }

    @Override
    public QResult enableAutoSelected(boolean enable) {
        int ret = WBEnableAutoSelected(mNativeHandle, enable);
        return QResult.valueOf(ret);
    }

    /**
     * Forwarders for native events: each passes its arguments on unchanged or mapped to enums, and
     * drops the event when no callback is set.
     */
    @Override
    public void onStatusSynced() {
        if (mWbCallback != null) {
            mWbCallback.onStatusSynced();
        }
    }

    @Override
    public void onPageNumberChanged(int curPage, int totalPages) {
        if (mWbCallback != null) {
            mWbCallback.onPageNumberChanged(curPage, totalPages);
        }
    }

    @Override
    public void onImageStateChanged(String url, int state) {
        if (mWbCallback != null) {
            // State codes with no matching WBImageState are reported as LoadFail.
            mWbCallback.onImageStateChanged(url, ToWBImageState(state));
        }
    }

    @Override
    public void onViewScaleChanged(float scale) {
        if (mWbCallback != null) {
            mWbCallback.onViewScaleChanged(scale);
        }
    }

    @Override
    public void onRoleTypeChanged(int newRole) {
        if (mWbCallback != null) {
            // Role codes with no matching WBRoleType are reported as Attendee.
            mWbCallback.onRoleTypeChanged(ToWBRoleType(newRole));
        }
    }

    @Override
    public void onContentUpdated() {
        if (mWbCallback != null) {
            mWbCallback.onContentUpdated();
        }
    }

    @Override
    public void onSnapshotComplete(int result, String filename) {
        if (mWbCallback != null) {
            // The int result becomes a QResult, as in the direct-call wrappers.
            mWbCallback.onSnapshotComplete(QResult.valueOf(result), filename);
        }
    }

    @Override
    public void onMessage(long userId, byte[] msg) {
        if (mWbCallback != null) {
            mWbCallback.onMessage(userId, msg);
        }
    }

    @Override
    public void onAddBackgroundImages(int result, String fileId) {
        if (mWbCallback != null) {
            mWbCallback.onAddBackgroundImages(QResult.valueOf(result), fileId);
        }
    }

    @Override
    public void onAddH5File(int result, String fileId) {
        if (mWbCallback != null) {
            mWbCallback.onAddH5File(QResult.valueOf(result), fileId);
        }
    }

    @Override
    public void onDocTranscodeStatus(int result, String fileId, int progress, int totalPages) {
        if (mWbCallback != null) {
            // Progress and page count are forwarded as received; only the result code is
            // converted.
            mWbCallback.onDocTranscodeStatus(QResult.valueOf(result), fileId, progress, totalPages);
        }
    }

    @Override
    public void onCreateDoc(int result, String fileId) {
        if (mWbCallback != null) {
            mWbCallback.onCreateDoc(QResult.valueOf(result), fileId);
        }
    }

    @Override
    public void onDeleteDoc(int result, String fileId) {
        if (mWbCallback != null) {
            mWbCallback.onDeleteDoc(QResult.valueOf(result), fileId);
        }
    }

    @Override
    public void onSwitchDoc(int result, String fileId) {
        if (mWbCallback != null) {
            mWbCallback.onSwitchDoc(QResult.valueOf(result), fileId);
        }
    }

    @Override
    public void onSaveDoc(int result, String fileId, String outputDir) {
        if (mWbCallback != null) {
            mWbCallback.onSaveDoc(QResult.valueOf(result), fileId, outputDir);
        }
    }

    @Override
    public void onDocThumbnailReady(String fileId, List<String> urls) {
        if (mWbCallback != null) {
            mWbCallback.onDocThumbnailReady(fileId, urls);
        }
    }

    @Override
    public void onVisionShareStarted(long userId) {
        if (mWbCallback != null) {
            mWbCallback.onVisionShareStarted(userId);
        }
    }

    @Override
    public void onVisionShareStopped(long userId) {
        if (mWbCallback != null) {
            mWbCallback.onVisionShareStopped(userId);
        }
    }

    @Override
    public void onUserJoined(long userId, String userName) {
        if (mWbCallback != null) {
            mWbCallback.onUserJoined(userId, userName);
        }
    }

    @Override
    public void onUserLeft(long userId) {
        if (mWbCallback != null) {
            mWbCallback.onUserLeft(userId);
        }
    }

    /**
     * Linear scan over the enum values: the first value whose code equals state wins, and LoadFail
     * is returned when none match.
     */
    private WBImageState ToWBImageState(int state) {
        WBImageState result = WBImageState.LoadFail;
        for (WBImageState val : WBImageState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Same scan as ToWBImageState, falling back to Attendee when no role has the code.
     */
    private WBRoleType ToWBRoleType(int type) {
        WBRoleType result = WBRoleType.Attendee;
        for (WBRoleType val : WBRoleType.values()) {
            if (val.getValue() == type) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Native bindings that each take the engine handle first; their int returns are codes that the
     * wrappers turn into QResult. WBSwitch and WBGetCurrentWhiteboardId change and read the board
     * that later calls act on.
     */
    private native int WBSwitch(long handle, String cwbId);

    private native String WBGetCurrentWhiteboardId(long handle);

    private native int WBSetRoleType(long handle, int type);

    private native int WBOpen(long handle, Surface surface);

    private native int WBUpdateViewSize(long handle, int width, int height);

    private native int WBClose(long handle);

    private native int WBLeave(long handle);

    private native int WBStop(long handle);

    private native int WBSetBackgroundImage(long handle, String url, int pageNo);

    private native int WBSetBackgroundImageScalingMode(long handle, int mode);

    private native int WBSetToolType(long handle, int type);

    private native int WBGetToolType(long handle);

    private native int WBSetLineWidth(long handle, int width);

    private native int WBSetFillType(long handle, int type);

    private native int WBSetFillColor(long handle, float r, float g, float b, float a);

    private native int WBSetForegroundColor(long handle, float r, float g, float b, float a);

    private native int WBSetBackgroundColor(long handle, float r, float g, float b, float a);

    private native int WBSetFontStyle(long handle, int style);

    private native int WBSetFontSize(long handle, int size);

    private native int WBAddStamp(long handle, String stampId, String path, boolean resizable);

    private native int WBSetStamp(long handle, String stampId);

    private native int WBUndo(long handle);

    private native int WBRedo(long handle);

    private native int WBAddPage(long handle, boolean bSwitch);

    private native int WBInsertPage(long handle, int pageNo, boolean bSwitch);

    private native int WBRemovePage(long handle, int pageNo, boolean bSwitch);

    private native int WBGotoPage(long handle, int pageNo);

    private native int WBPrevPage(long handle);

    private native int WBNextPage(long handle);

    private native int WBAddImage(long handle, String filePath);

    private native int WBAddAudio(long handle, String mediaUrl);

    private native int WBAddVideo(long handle, String mediaUrl);

    private native String WBAddBackgroundImages(long handle, List<String> urls);

    private native String WBAddH5File(long handle, String url, String downloadUrl);

    private native String WBAddDoc(long handle, WBDocContentsImpl contents);

    private native String WBCreateDocWithImages(long handle, List<String> imageUrls);

    private native String WBCreateDocWithFilePath(long handle, String dynamicDocPath);

    private native String WBCreateDocWithConfig(long handle, String docPath, WBDocConvertConfigImpl config);

    private native int WBDeleteDoc(long handle, String docID);

    private native int WBSwitchDoc(long handle, String docID);

    private native int WBSaveDocToImages(long handle, String docID, String outputPath);

    /**
     * enumerateFiles treats a null result from this call as no files.
     */
    private native String[] WBEnumFiles(long handle);

    private native String WBGetCurrentFileId(long handle);

    /**
     * Writes into the passed WBDocInfoImpl; getFileInfo then copies three of its fields.
     */
    private native int WBGetFileInfo(long handle, String fileID, WBDocInfoImpl wbDocInfo);

    private native int WBClearContents(long handle, boolean bCurPage, int type);

    private native int WBClearUserContents(long handle, long uid, boolean bCurPage, int type);

    private native int WBSnapshot(long handle, int mode, String outputPath);

    private native int WBStartShareVision(long handle);

    private native int WBStopShareVision(long handle);

    private native int WBStartFollowVision(long handle);

    private native int WBStopFollowVision(long handle);

    private native int WBSyncVision(long handle);

    private native int WBSendStringMessage(long handle, long toUid, String msg);

    private native int WBSendMessage(long handle, long toUid, byte[] msg);

    private native int WBBroadcastStringMessage(long handle, String msg);

    private native int WBBroadcastMessage(long handle, byte[] msg);

    private native int WBSetFileCachePath(long handle, String path);

    private native int WBEnableShowDraws(long handle, boolean bEnable);

    private native int WBEnableScaleMove(long handle, boolean bEnable);

    private native int WBEnableAutoSelected(long handle, boolean bEnable);

    /**
     * Receives this object, so native events are dispatched to the RtcWbCallbackImpl methods
     * above.
     */
    private native int WBSetCallback(long handle, RtcWbCallbackImpl callback);

    private native int WBSetCurrentScaleFactor(long handle, float scaleValue);

    private native int WBGetCurrentPageNumber(long handle);

    private native int WBGetTotalNumberOfPages(long handle);

    private native float WBGetCurrentScaleFactor(long handle);
}
