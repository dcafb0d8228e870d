/*
 * Declares the whiteboard API. open attaches an RtcWbView, and calls made after it take effect;
 * those calls cover pages, drawing tools and colors, stamps, documents, vision sharing and
 * messages. Document calls return a file id string, which deleteDoc, switchDoc, saveDocToImages
 * and getFileInfo take back. Outcomes such as transcoding progress, page changes and snapshots are
 * reported through Callback, which setCallback installs.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.WBClearType;
import com.welvavia.rtc.api.Constants.WBFillType;
import com.welvavia.rtc.api.Constants.WBFontStyle;
import com.welvavia.rtc.api.Constants.WBImageScalingMode;
import com.welvavia.rtc.api.Constants.WBImageState;
import com.welvavia.rtc.api.Constants.WBRoleType;
import com.welvavia.rtc.api.Constants.WBSnapshotMode;
import com.welvavia.rtc.api.Constants.WBToolType;

import java.util.List;

public interface RtcWhiteboard {
    /**
     * Six methods have no default body: onPageNumberChanged, onImageStateChanged,
     * onViewScaleChanged, onRoleTypeChanged, onContentUpdated and onMessage. Every listener must
     * implement them, and the rest are optional.
     */
    interface Callback {
        default void onStatusSynced() {}
        void onPageNumberChanged(int current, int total);
        void onImageStateChanged(String filePath, WBImageState state);
        void onViewScaleChanged(float factor);
        void onRoleTypeChanged(WBRoleType roleType);
        void onContentUpdated();
        default void onSnapshotComplete(QResult reason, String filepath){}
        void onMessage(long uid, byte[] message);
        default void onAddBackgroundImages(QResult reason, String filepath){}
        default void onAddH5File(QResult reason, String filepath){}

        /*
        onDocTranscodeStatus会返回转码进度和状态，状态会在reason中返回
        * */
        default void onDocTranscodeStatus(QResult reason, String filepath, int currentProgress, int totalpage){}

        /*
        如果是创建新的文档，会通过此回调抛出新的androidFileId
        * */
        default void onCreateDoc(QResult reason, String newFileId){}

        /*
        如果是删除文档，返回删除文档的fileId
        * */
        default void onDeleteDoc(QResult reason, String deleteFileId){}

        /*
        如果是切换文档，返回当前文档
        * */
        default void onSwitchDoc(QResult reason, String currentFileId){}
        /**
         * Pairs with saveDocToImages, which takes the same file id and folder.
         */
        default void onSaveDoc(QResult reason, String fileId, String folder){}
        default void onDocThumbnailReady(String fileId, List<String> thumbnailFiles) {}

        /**
         * The vision events carry the uid of a user, matching startShareVision and stopShareVision
         * on the calling side.
         */
        default void onVisionShareStarted(long uid) {}
        default void onVisionShareStopped(long uid) {}
        default void onUserJoined(long uid, String userName) {}
        default void onUserLeft(long uid) {}
    }

    QResult setCallback(Callback cb);

    // 设置白板模块的角色类型
    QResult setRoleType(WBRoleType type);

    // 打开白板，open后对白板的接口调用会生效
    QResult open(RtcWbView v);
    // 关闭白板
    QResult close();
    // 离开白板
    QResult leave();
    // 停止白板
    QResult stop();

    /**
     * These getters read the board's current state; page numbers here are the same numbers that
     * gotoPage, insertPage and removePage take.
     */
    String getCurrentWhiteboardId();
    WBToolType getToolType();
    int getCurrentPageNumber();
    int getTotalNumberOfPages();
    float getCurrentScaleFactor();
    QResult setCurrentScaleFactor(float f);

    QResult setBackgroundImage(String filepath);
    /**
     * This overload names the target page explicitly; the one-argument form takes no page number.
     */
    QResult setBackgroundImage(String filepath, int pageNumber);
    QResult setBackgroundImageScalingMode(WBImageScalingMode mode);

    QResult setToolType(WBToolType type);

    RtcWbView getAttachedRtcWbView();

    // 设置线段的宽度
    QResult setLineWidth(int width);

    // 设置填充模式
    QResult setFillType(WBFillType type);
    // 设置填充颜色
    QResult setFillColor(int rgba);
    /**
     * 浮点分量的顺序是 r、g、b、a，与方法名中的 rgba 顺序相同。
     */
    QResult setFillColor(float r, float g, float b, float a);

    // 设置前景颜色，通常是画笔和线的颜色
    QResult setForegroundColor(int rgba);
    /**
     * 参数顺序同样是 r、g、b、a。
     */
    QResult setForegroundColor(float r, float g, float b, float a);

    // 设置背景颜色
    QResult setBackgroundColor(int rgba);
    /**
     * 参数顺序同样是 r、g、b、a。
     */
    QResult setBackgroundColor(float r, float g, float b, float a);

    // 设置字体风格
    QResult setFontStyle(WBFontStyle style);
    // 设置文本字体大小
    QResult setFontSize(int size);

    /**
     * A stamp is described by a WBStamp, and setStamp takes a string id like its stampId field.
     */
    QResult addStamp(WBStamp stamp);
    QResult setStamp(String id);

    // 撤销操作
    QResult undo();
    // 重做操作
    QResult redo();

    // 在末尾增加一页
    QResult addPage(boolean withurl);
    // 插入一页，插入到pageNumber所在索引
    QResult insertPage(int pageNumber, boolean withurl);
    // 移除一页
    QResult removePage(int pageNumber);
    /**
     * This overload adds the same withurl flag that addPage and insertPage take.
     */
    QResult removePage(int pageNumber, boolean withurl);
    // 跳转到指定的页
    QResult gotoPage(int pageNumber);
    // 跳转到下一页
    QResult nextPage();
    // 跳转到上一页
    QResult prevPage();

    // 添加图片文件
    QResult addImageFile(String filelocation);

    // 添加音频文件
    QResult addAudioFile(String filelocation);

    // 添加视频文件
    QResult addVideoFile(String filelocation);

    // 返回androidFileId 表示添加成功
    String addBackgroundImages(List<String> filepaths);

    // 返回androidFileId 表示添加成功
    String addH5File(String filepath, String name);

    // 返回androidFileId 表示添加成功
    String addDoc(WBDocContents doccontents);

    // 创建一个新文档
    // 返回androidFileId 表示创建成功
    String createDoc(List<String> images);

    /**
     * Creates a document from a single file and returns its file id string, like the list form.
     * The overload's WBDocConvertConfig defaults to JPG output without thumbnails.
     */
    String createDoc(String file);
    String createDoc(String file, WBDocConvertConfig config);

    // 删除文档
    QResult deleteDoc(String androidFileId);
    // 切换至androidFileId所在的文档
    QResult switchDoc(String androidFileId);
    // 把文档另存为图片集
    QResult saveDocToImages(String androidFileId, String folder);

    // 列出文档列表
    List<String> enumerateFiles();
    // 返回当前正使用的文档fileId
    String getCurrentFileId();
    // 获取文件相关信息
    WBDocInfo getFileInfo(String androidFileId);

    //清空白板当前文档上的所有笔迹
    QResult clearContents(boolean current, WBClearType type);
    //清空白板上所有有关uid的笔迹
    QResult clearUserContents(long uid, boolean current, WBClearType type);
    // 保存白板快照
    QResult snapshot(WBSnapshotMode mode, String outputpath);

    // 把我自己的视野通知给大家
    QResult startShareVision();
    QResult stopShareVision();
    // 当其他用户正在分享视野时，“跟随”分享者的视野显示
    QResult startFollowVision();
    QResult stopFollowVision();
    // 同步对方的视野
    QResult syncVision();

    // 发送指定用户消息
    QResult sendMessage(long uid, byte[] message);
    // 广播消息
    QResult broadcastMessage(byte[] message);

    // 设置SDK内文件的保存路径
    QResult setFileCachePath(String path);
    // 设置true以后所有UI可响应，否则为不可响应状态
    QResult enableUIResponse(boolean enabel);

    // 设置笔迹的显示
    QResult enableShowDraws(boolean enabel);

    // 是否允许缩放和移动
    QResult enableScaleMove(boolean enabel);
    // 是否启用自动选中
    QResult enableAutoSelected(boolean enabel);
}
