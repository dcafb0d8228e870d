/*
 * Runs an in-place GPU filter chain on camera texture frames. onVideoFrameFilter takes mFilterLock
 * and hands each texture frame to a handler thread that is started lazily. That thread owns a
 * pbuffer EGL context shared with the capture context, and the frame thread blocks until it is
 * done. There an internal stage applies face beautify (optionally followed by the builtin
 * perspective transform), or the transform alone, or brightness; then an external
 * RtcVideoTextureFilter may replace the texture again, optionally given an I420 byte copy of the
 * frame. Each stage writes its output texture id back into the same TextureBufferImpl; setters
 * store parameters the GL thread reads on the next frame, and release() tears the GL objects down
 * on that thread and stops it.
 */
package com.welvavia.rtc.video;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import com.welvavia.coco.api.IVideoFrameFilter;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcVideoTextureFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.pano.EglBase;
import video.pano.RendererCommon;
import video.pano.TextureBufferImpl;
import video.pano.ThreadUtils;
import video.pano.VideoFrame;
import video.pano.YuvHelper;
import video.pano.android.gpuimage.util.TextureRotationUtil;
import video.pano.rtc.impl.PLogger;

public class CocoCaptureFrameObserver implements IVideoFrameFilter {
    private final static String TAG = "CocoCaptureFrameObserver";
    /**
     * Direct, native-order float buffers at 4 bytes per float, holding the vertex and texture
     * coordinates that every filter draw is given; the constructor sets each back to position 0
     * after filling it so reads start at the first coordinate.
     */
    private final FloatBuffer glCubeBuffer;
    private final FloatBuffer glCubeBufferTL;
    private final FloatBuffer glTextureBuffer;
    /**
     * The GL thread and its handler are created on the first texture frame; a non-null mEglHandler
     * is what the posting setters, setExternalFilter and release() check before handing work to
     * that thread.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mEglHandler = null;
    private EglBase mEglBase = null;
    /**
     * Context the private EglBase is created to share with, so the textures carried by incoming
     * frames can be sampled from this thread's context.
     */
    private EglBase.Context mEglSharedContext;

    private final Object mFilterLock = new Object();
    /**
     * Set by enableInternalFilter and setExternalFilter; the next GL pass of either stage makes
     * the context current again and clears it, so whichever stage runs first consumes it.
     */
    private boolean mNeedRemake = false;
    private boolean mInternalFilterEnabled = false;
    private GPUImageInput mFaceBeautifyFilter;
    private float mBeautifyLevel = 0.5f;

    private RtcVideoTextureFilter mExternalFilter = null;
    /**
     * Texture kind the external filter expects; an OES external filter and the internal filter
     * exclude each other, as enableInternalFilter and setExternalFilter enforce.
     */
    private Constants.TextureType mExternalTextureType = Constants.TextureType.Texture2D;

    /**
     * When true and an external filter is set, each frame is also converted to I420 and copied for
     * that filter; mYuvBuffer is the reusable direct staging buffer for that copy.
     */
    private boolean mCopyYuv = false;
    private ByteBuffer mYuvBuffer = null;

    // face beautify, brightness and builtin transform state
    private boolean mDoFaceBeauty = false;
    private boolean mDoBuiltinTransform = false;
    private boolean mDoBrightness = false;
    private GPUImageExtBrightnessFilter mExtBrightnessInput;
    private float mBrightness = 0.0f;
    /**
     * Initial value that stays in force until setSmoothness replaces it with 1 - smoothness.
     */
    private float mDistanceNormalizationFactor = 8.0f;
    /**
     * Accumulated transform parameters: scalings multiply, rotations (in degrees) and projection
     * terms add, and setDoBuiltinTransform(false) or clear=true resets them to 1 and 0.
     */
    private float mXScaling = 1.0f;
    private float mYScaling = 1.0f;
    private float mXRotation = 0.0f;
    private float mYRotation = 0.0f;
    private float mZRotation = 0.0f;
    private float mXProject = 0.0f;
    private float mYProject = 0.0f;
    private GPUImageExtTransformFilter mInternalTransFilter;
    private GPUImageExtTransformFilter mTransFilterInput;
    private GPUImageExtTransformFilter mDummyFilter;
    /**
     * resultMat is the 4x4 column-major matrix handed to the transform filters on each frame;
     * perspectiveMat holds the rect-to-quad mapping that the quad overload copies into it. Both
     * start as identity.
     */
    private float[] resultMat = new float[16];
    private float[] perspectiveMat = new float[16];

    private boolean mMirror = false;
    /**
     * Stored quad vertices, starting on corners of the unit square; changeQuadVertex moves them
     * and calcMatRectToQuad turns them into perspectiveMat.
     */
    private float mXTopLeft = 1.0f;
    private float mYTopLeft = 0.0f;
    private float mXTopRight = 0.0f;
    private float mYTopRight = 0.0f;
    private float mXBottomLeft = 1.0f;
    private float mYBottomLeft = 1.0f;
    private float mXBottomRight = 0.0f;
    private float mYBottomRight = 1.0f;
    /**
     * Source rect as {x, y, width, height} for calcMatRectToQuad, here the unit square at the
     * origin.
     */
    private float[] mOrigin = {0.0f, 0.0f, 1.0f, 1.0f};

    /**
     * True after the quad overload and false after the scaling and rotation overload; it picks
     * CUBE_TL over CUBE for the transform draws and, when a transform filter is first built, sets
     * its anchor and aspect setting.
     */
    private boolean anchorTopLeft = false;
    /**
     * Rotation of the most recent frame, read by changeQuadVertex to decide which stored vertex
     * each offset moves; 270 until a frame arrives.
     */
    private int mVideoRotation = 270;

    public CocoCaptureFrameObserver(EglBase.Context eglContext) {
        mEglSharedContext = eglContext;

        // CUBE.length * 4 bytes: 8 floats for 4 vertices gives 32 bytes.
        glCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glCubeBuffer.put(CUBE).position(0);

        glCubeBufferTL = ByteBuffer.allocateDirect(CUBE_TL.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glCubeBufferTL.put(CUBE_TL).position(0);

        glTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        glTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        Matrix.setIdentityM(resultMat, 0);

        Matrix.setIdentityM(perspectiveMat, 0);
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame videoFrame) {
        // Texture frames are filtered in place; any other buffer type passes through untouched,
        // and true is returned for every frame.
        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        mVideoRotation = videoFrame.getRotation();
        if (buffer instanceof TextureBufferImpl) {
            // The whole chain runs under mFilterLock, so enableInternalFilter, setExternalFilter
            // and release() wait for the current frame to finish both stages.
            synchronized (mFilterLock) {
                // The GL thread is created lazily on the first texture frame. release() nulls
                // mEglHandler, so a frame that arrives after release() starts a new thread.
                if (mEglHandler == null) {
                    mHandlerThread = new HandlerThread("VideoFrameFilterThread");
                    mHandlerThread.start();
                    mEglHandler = new Handler(mHandlerThread.getLooper());
                }
                byte[] yuv = null;
                // The I420 copy is taken before internalFilterProcess, so the bytes show the frame
                // as captured, not the internally filtered texture.
                if (mExternalFilter != null && mCopyYuv) {
                    VideoFrame.I420Buffer i420Buffer = buffer.toI420();
                    // Chroma planes are quarter size with odd dimensions rounded up: 640x480 gives
                    // 307200 + 2 * 76800 = 460800 bytes, and 641x481 gives chroma planes of 321 *
                    // 241 = 77361 bytes each.
                    int size_uv = ((i420Buffer.getWidth() + 1) / 2) * ((i420Buffer.getHeight() + 1) / 2);
                    int size_y = i420Buffer.getWidth() * i420Buffer.getHeight();
                    int size = size_uv * 2 + size_y;
                    // The staging buffer is reused while the frame size stays the same and
                    // reallocated when it changes.
                    if (mYuvBuffer == null || mYuvBuffer.limit() != size) {
                        mYuvBuffer = ByteBuffer.allocateDirect(size);
                    }
                    YuvHelper.I420Copy(i420Buffer.getDataY(), i420Buffer.getStrideY(),
                            i420Buffer.getDataU(), i420Buffer.getStrideU(),
                            i420Buffer.getDataV(), i420Buffer.getStrideV(),
                            mYuvBuffer,
                            i420Buffer.getWidth(), i420Buffer.getHeight());
                    // A fresh array each frame, so the bytes handed to the external filter are not
                    // the staging buffer the next frame writes into.
                    yuv = new byte[size];
                    // rewind() starts the read at offset 0, and get(yuv) then takes exactly size
                    // bytes.
                    mYuvBuffer.rewind();
                    mYuvBuffer.get(yuv);
                    i420Buffer.release();
                }
                // Internal stage first, then external, so an external filter sees the internally
                // filtered texture while its YUV bytes remain the unfiltered frame.
                internalFilterProcess((TextureBufferImpl) buffer);
                externalFilterProcess((TextureBufferImpl) buffer, videoFrame.getRotation(), yuv);
            }
        }
        return true;
    }

    public void release() {
        // Under the filter lock, so a frame being filtered finishes first, and waited for, so the
        // next frame finds everything released and starts a thread of its own.
        synchronized (mFilterLock) {
            if (mEglHandler != null) {
                // release GL resources on the EGL thread, then stop the thread
                ThreadUtils.invokeAtFrontUninterruptibly(mEglHandler, () -> {
                    if (mFaceBeautifyFilter != null) {
                        mFaceBeautifyFilter.destroy();
                        mFaceBeautifyFilter = null;
                    }
                    if (mInternalTransFilter != null) {
                        mInternalTransFilter.destroy();
                        mInternalTransFilter = null;
                    }
                    if (mTransFilterInput != null) {
                        mTransFilterInput.destroy();
                        mTransFilterInput = null;
                    }
                    if (mDummyFilter != null) {
                        mDummyFilter.destroy();
                        mDummyFilter = null;
                    }
                    if (mExternalFilter != null) {
                        mExternalFilter.releaseOnGlThread();
                        mExternalFilter = null;
                    }
                    if (mExtBrightnessInput != null) {
                        mExtBrightnessInput.destroy();
                        mExtBrightnessInput = null;
                    }
                    if (mEglBase != null) {
                        mEglBase.release();
                        mEglBase = null;
                    }
                    // quit() lets the looper stop once this block returns; the EGL objects are
                    // already released by then.
                    mHandlerThread.quit();
                });
                // Later setters stop posting work to the thread that has quit.
                mEglHandler = null;
            }
        }
    }

    /**
     * Read by the next frame's internal pass; face beautify takes precedence over the transform
     * and brightness when several are on.
     */
    public void setDoFaceBeauty(boolean enable) {
        mDoFaceBeauty = enable;
    }

    /**
     * Brightness only runs on frames where neither face beautify nor the builtin transform is on.
     */
    public void setDoExtBrightness(boolean enable) {
        mDoBrightness = enable;
    }

    /**
     * Disabling resets every vertex and transform parameter to its default. Either way
     * perspectiveMat is recomputed from the current vertices, which are the defaults after a
     * disable. Enabling leaves resultMat as it is until the next setBuiltinTransformParameters
     * call builds it.
     */
    public void setDoBuiltinTransform(boolean enable) {
        mDoBuiltinTransform = enable;
        if (!mDoBuiltinTransform) {
            // clear old parameters
            mXScaling = 1.0f;
            mYScaling = 1.0f;
            mXRotation = 0.0f;
            mYRotation = 0.0f;
            mZRotation = 0.0f;
            mXProject = 0.0f;
            mYProject = 0.0f;
            mXTopLeft = 1.0f;
            mYTopLeft = 0.0f;
            mXTopRight = 0.0f;
            mYTopRight = 0.0f;
            mXBottomLeft = 1.0f;
            mYBottomLeft = 1.0f;
            mXBottomRight = 0.0f;
            mYBottomRight = 1.0f;
            // resultMat, which the filters draw with, goes back to its initial identity too, so
            // turning the transform on again draws none of the old one.
            Matrix.setIdentityM(resultMat, 0);
        }
        calcMatRectToQuad(perspectiveMat,
                mOrigin,
                mXTopLeft, mYTopLeft,
                mXBottomLeft, mYBottomLeft,
                mXTopRight, mYTopRight,
                mXBottomRight, mYBottomRight);
    }

    public void setBeautifyIntensity(float intensity) {
        // Clamped to 0..1: 1.3 becomes 1.0 and -0.2 becomes 0.0.
        mBeautifyLevel = intensity > 1.0f ? 1.0f : (intensity < 0.0f ? 0.0f : intensity);
        // Without a GL thread, or before the filter exists, the value is only stored and is
        // applied when the face beautify filter is created. The posted block reads the field when
        // it runs, so rapid calls end with the latest level.
        if (mEglHandler != null) {
            mEglHandler.post(() -> {
                if (mFaceBeautifyFilter != null) {
                    mFaceBeautifyFilter.setBeautyLevel(mBeautifyLevel);
                }
            });
        }
    }

    public void setBrightness(float brightness) {
        // Clamped to -1..1, so 1.5 becomes 1.0; a brightness filter built later picks the stored
        // value up at creation.
        mBrightness = brightness > 1.0f ? 1.0f : (brightness < -1.0f ? -1.0f : brightness);
        if (mEglHandler != null) {
            mEglHandler.post(() -> {
                if (mExtBrightnessInput != null) {
                    mExtBrightnessInput.setBrightness(mBrightness);
                }
            });
        }
    }
    public void setSmoothness(float smoothness) {
        // Not clamped: 0.25 gives 0.75 and 2.0 gives -1.0.
        mDistanceNormalizationFactor = 1.0f - smoothness;
        if (mEglHandler != null) {
            mEglHandler.post(() -> {
                if (mExtBrightnessInput != null) {
                    mExtBrightnessInput.setDistanceNormalizationFactor(mDistanceNormalizationFactor);
                }
            });
        }
    }

    public void setBuiltinTransformParameters(boolean clear, float xScaling, float yScaling,
                                              float XRotateAngle, float YRotateAngle, float ZRotateAngle,
                                              float XProject, float YProject) {

        // clear restarts from identity values before the new deltas are applied, so one call can
        // set absolute values.
        if (clear) {
            mXScaling = 1.0f;
            mYScaling = 1.0f;
            mXRotation = 0.0f;
            mYRotation = 0.0f;
            mZRotation = 0.0f;
            mXProject = 0.0f;
            mYProject = 0.0f;
        }
        // A zero scale is skipped rather than multiplied, so 0 means leave unchanged. Factors
        // compound across calls: 2.0 then 1.5 leaves 3.0.
        if (xScaling != 0.0f) {
            mXScaling *= xScaling;
        }
        if (yScaling != 0.0f) {
            mYScaling *= yScaling;
        }
        // Here we ignore 360 degree limit
        mXRotation += XRotateAngle;
        mYRotation += YRotateAngle;
        mZRotation += ZRotateAngle;
        mXProject += XProject;
        mYProject += YProject;

        // This overload switches the transform draws back to the centred CUBE coordinates.
        anchorTopLeft = false;

        // While the transform is off only the fields change, and resultMat keeps its previous
        // content.
        if (mDoBuiltinTransform) {
            float[] transformMat = new float[16];
            Matrix.setIdentityM(transformMat, 0);

            // apply rotation
            Matrix.rotateM(transformMat, 0, mXRotation + 180.0f, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(transformMat, 0, mYRotation, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(transformMat, 0, mZRotation, 0.0f, 0.0f, 1.0f);

            // apply scaling
            Matrix.scaleM(transformMat, 0, mYScaling, mXScaling, 1.0f);

            float[] projectMat = new float[16];
            Matrix.setIdentityM(projectMat, 0);
            // apply projection
            projectMat[3] = mYProject;
            projectMat[7] = mXProject;

            // resultMat = transformMat * projectMat, so the projection applies to a vertex before
            // rotation and scaling.
            Matrix.multiplyMM(resultMat, 0, transformMat, 0, projectMat, 0);
        }
    }

    /**
     * @param clear         reset the quad vertices before applying the offsets
     * @param mirror        mirror
     * @param xTL           offset of the top left vertex, x
     * @param yTL           offset of the top left vertex, y
     * @param xTR           offset of the top right vertex, x
     * @param yTR           offset of the top right vertex, y
     * @param xBL           offset of the bottom left vertex, x
     * @param yBL           offset of the bottom left vertex, y
     * @param xBR           offset of the bottom right vertex, x
     * @param yBR           offset of the bottom right vertex, y
     */
    public void setBuiltinTransformParameters(boolean clear, boolean mirror,
                                              float xTL, float yTL,
                                              float xTR, float yTR,
                                              float xBL, float yBL,
                                              float xBR, float yBR) {
        // clear puts the vertices back on their defaults before the offsets are added; without it
        // offsets accumulate across calls.
        if (clear) {
            mXTopLeft = 1.0f;
            mYTopLeft = 0.0f;
            mXTopRight = 0.0f;
            mYTopRight = 0.0f;
            mXBottomLeft = 1.0f;
            mYBottomLeft = 1.0f;
            mXBottomRight = 0.0f;
            mYBottomRight = 1.0f;
        }
        mMirror = mirror;
        // Anchors the transform at the top left, so the transform draws use CUBE_TL.
        anchorTopLeft = true;

        // move the quad vertices according to the video rotation
        changeQuadVertex(xTL, yTL, xTR, yTR, xBL, yBL, xBR, yBR);

        calcMatRectToQuad(perspectiveMat,
                mOrigin,
                mXTopLeft, mYTopLeft,
                mXBottomLeft, mYBottomLeft,
                mXTopRight, mYTopRight,
                mXBottomRight, mYBottomRight);

        // identity * perspectiveMat, so resultMat becomes a copy of perspectiveMat, and any
        // rotation, scaling or projection built by the other overload is replaced.
        if (mDoBuiltinTransform) {
            float[] transformMat = new float[16];
            Matrix.setIdentityM(transformMat, 0);

            Matrix.multiplyMM(resultMat, 0, transformMat, 0, perspectiveMat, 0);
        }
    }

    /**
     * Adds each corner offset to the stored vertex that the switch pairs it with for the current
     * mVideoRotation and mirror flag, swapping x and y at 0 and 180 degrees and flipping signs
     * where the case needs it. Example: at 90 degrees without mirror, xTL = 0.1 moves mXTopLeft
     * from 1.0 to 0.9; at 270 it moves mXBottomRight from 0.0 to 0.1. Any rotation value other
     * than 0, 90, 180 or 270 leaves the vertices unchanged.
     */
    private void changeQuadVertex(float xTL, float yTL,
                                  float xTR, float yTR,
                                  float xBL, float yBL,
                                  float xBR, float yBR) {
        switch (mVideoRotation) {
            case 0:
                if (!mMirror) {
                    mYTopRight += xTL;
                    mXTopRight += yTL;
                    mYBottomRight += xTR;
                    mXBottomRight += yTR;
                    mYBottomLeft += xBR;
                    mXBottomLeft += yBR;
                    mYTopLeft += xBL;
                    mXTopLeft += yBL;

                } else {
                    mYBottomRight -= xTL;
                    mXBottomRight += yTL;
                    mYTopRight -= xTR;
                    mXTopRight += yTR;
                    mYTopLeft -= xBR;
                    mXTopLeft += yBR;
                    mYBottomLeft -= xBL;
                    mXBottomLeft += yBL;
                }
                break;
            case 90:
                if (!mMirror) {
                    mXTopLeft -= xTL;
                    mYTopLeft += yTL;
                    mXTopRight -= xTR;
                    mYTopRight += yTR;
                    mXBottomRight -= xBR;
                    mYBottomRight += yBR;
                    mXBottomLeft -= xBL;
                    mYBottomLeft += yBL;
                } else {
                    mXTopRight += xTL;
                    mYTopRight += yTL;
                    mXTopLeft += xTR;
                    mYTopLeft += yTR;
                    mXBottomLeft += xBR;
                    mYBottomLeft += yBR;
                    mXBottomRight += xBL;
                    mYBottomRight += yBL;
                }
                break;
            case 180:
                if (!mMirror) {
                    mYBottomLeft -= xTL;
                    mXBottomLeft -= yTL;
                    mYTopLeft -= xTR;
                    mXTopLeft -= yTR;
                    mYTopRight -= xBR;
                    mXTopRight -= yBR;
                    mYBottomRight -= xBL;
                    mXBottomRight -= yBL;
                } else {
                    mYTopLeft += xTL;
                    mXTopLeft -= yTL;
                    mYBottomLeft += xTR;
                    mXBottomLeft -= yTR;
                    mYBottomRight += xBR;
                    mXBottomRight -= yBR;
                    mYTopRight += xBL;
                    mXTopRight -= yBL;
                }
                break;
            case 270:
                if (!mMirror) {
                    mXBottomRight += xTL;
                    mYBottomRight -= yTL;
                    mXBottomLeft += xTR;
                    mYBottomLeft -= yTR;
                    mXTopLeft += xBR;
                    mYTopLeft -= yBR;
                    mXTopRight += xBL;
                    mYTopRight -= yBL;
                } else {
                    mXBottomLeft -= xTL;
                    mYBottomLeft -= yTL;
                    mXBottomRight -= xTR;
                    mYBottomRight -= yTR;
                    mXTopRight -= xBR;
                    mYTopRight -= yBR;
                    mXTopLeft -= xBL;
                    mYTopLeft -= yBL;
                }
                break;
        }
    }

    /**
     * Refuses to enable while an OES external filter is set, returning InvalidState with the state
     * unchanged; disabling always succeeds. Filters already built are not destroyed here and are
     * reused when the filter is enabled again.
     */
    public Constants.QResult enableInternalFilter(boolean enable) {
        synchronized (mFilterLock) {
            if (enable && mExternalFilter != null && mExternalTextureType == Constants.TextureType.TextureOES) {
                PLogger.e(TAG, "Face beautify open failed. The external video filter is using OES texture");
                return Constants.QResult.InvalidState;
            }
            mInternalFilterEnabled = enable;
            mNeedRemake = true;
            return Constants.QResult.OK;
        }
    }

    /**
     * Mirror of that rule: an OES filter is refused while the internal filter is on. A different
     * previous filter is released on the GL thread first, but only when that thread exists.
     * Passing the same filter again keeps it and only updates the texture type and copy flag, and
     * null removes the external stage.
     */
    public Constants.QResult setExternalFilter(RtcVideoTextureFilter filter, Constants.TextureType textureType, boolean copyYuv) {
        synchronized (mFilterLock) {
            if (filter != null && textureType == Constants.TextureType.TextureOES && mInternalFilterEnabled) {
                PLogger.e(TAG, "External video filter set failed. The OES texture is occupied by internal filter.");
                return Constants.QResult.InvalidState;
            }
            if (mExternalFilter != null && mExternalFilter != filter && mEglHandler != null) {
                // Waits for the release, so the old filter is finished on the GL thread before the
                // field is replaced.
                ThreadUtils.invokeAtFrontUninterruptibly(mEglHandler, () -> {
                    mExternalFilter.releaseOnGlThread();
                    mExternalFilter = null;
                });
            }
            mExternalFilter = filter;
            mExternalTextureType = textureType;
            mCopyYuv = copyYuv;
            mNeedRemake = true;
            return Constants.QResult.OK;
        }
    }

    /**
     * Runs only when enabled, synchronously on the GL thread. At most one branch runs per frame,
     * in the order face beautify, transform, brightness; the branch that runs draws from the
     * frame's texture and writes its output id back, marking it RGB.
     */
    private void internalFilterProcess(TextureBufferImpl textureBuffer) {
        if (mInternalFilterEnabled) {
            ThreadUtils.invokeAtFrontUninterruptibly(mEglHandler, () -> {
                // The EGL context is created by whichever stage first needs it, with a dummy
                // pbuffer surface so a surface is current without any window; later passes reuse
                // it.
                if (mEglBase == null) {
                    mEglBase = EglBase.create(mEglSharedContext, EglBase.CONFIG_PIXEL_BUFFER);
                    mEglBase.createDummyPbufferSurface();
                    mEglBase.makeCurrent();
                }
                if (mNeedRemake) {
                    mEglBase.makeCurrent();
                    mNeedRemake = false;
                }

                if (mDoFaceBeauty) {
                    // Built lazily on the GL thread that draws with it, with the stored level
                    // applied once; later changes arrive through setBeautifyIntensity's posted
                    // update.
                    if (mFaceBeautifyFilter == null) {
                        mFaceBeautifyFilter = new GPUImageInput(LoadVertexShader(),
                                LoadFragmentShader(),
                                true);
                        mFaceBeautifyFilter.onInit();
                        mFaceBeautifyFilter.setBeautyLevel(mBeautifyLevel);
                    }
                    mFaceBeautifyFilter.onInputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());

                    // The buffer's own texture transform is passed to the filter, so the draw
                    // samples the texture the way the buffer describes it.
                    android.graphics.Matrix transformMatrix = new android.graphics.Matrix(textureBuffer.getTransformMatrix());

                    float[] mat = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix);
                    mFaceBeautifyFilter.initGPUImageInputFrameBuffer(textureBuffer.getWidth(), textureBuffer.getHeight());
                    mFaceBeautifyFilter.setTextureTransformMatrix(mat);

                    int textureId = mFaceBeautifyFilter.onDrawToTexture(textureBuffer.getTextureId(),
                            glCubeBuffer,
                            glTextureBuffer);

                    // do perspective transform after beauty
                    if (mDoBuiltinTransform) {
                        // Built on first use. The value anchorTopLeft has at that moment fixes
                        // this filter's anchor and aspect setting, while the choice between
                        // CUBE_TL and CUBE is made again on every frame.
                        if (mInternalTransFilter == null) {
                            mInternalTransFilter = new GPUImageExtTransformFilter(
                                    LoadTransformVertexShader(),
                                    LoadTransformFragmentShader());
                            mInternalTransFilter.onInit();
                            mInternalTransFilter.setIgnoreAspectRatio(anchorTopLeft);
                            mInternalTransFilter.setAnchorTopLeft(anchorTopLeft);
                            mInternalTransFilter.initGPUImageInputFrameBuffer(textureBuffer.getWidth(), textureBuffer.getHeight());
                            mInternalTransFilter.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                        }
                        // resultMat is sent again on each frame, so changes from the transform
                        // setters apply from the next frame.
                        mInternalTransFilter.setTransform3D(resultMat);
                        textureId = mInternalTransFilter.onDrawToFBO(textureId, anchorTopLeft ? glCubeBufferTL : glCubeBuffer, glTextureBuffer);
                        // recover filter frame buffer size
                        mInternalTransFilter.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                    }

                    // The frame now carries the filtered texture; the RGB type also makes
                    // externalFilterProcess skip its own redraw for this frame.
                    textureBuffer.setTextureId(textureId);
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);

                } else if (mDoBuiltinTransform) {
                    if (mTransFilterInput == null) {
                        // A separate filter object from mInternalTransFilter: this one draws from
                        // the frame texture directly and loads the Oes-named fragment shader,
                        // while the face-beautify path loads the plain one for the beautify
                        // output.
                        mTransFilterInput = new GPUImageExtTransformFilter(
                                LoadTransformVertexShader(),
                                LoadTransformOesFragmentShader()
                        );
                        mTransFilterInput.onInit();
                        // anchor TL and stretch
                        mTransFilterInput.setIgnoreAspectRatio(anchorTopLeft);
                        mTransFilterInput.setAnchorTopLeft(anchorTopLeft);
                        mTransFilterInput.initGPUImageInputFrameBuffer(textureBuffer.getWidth(), textureBuffer.getHeight());
                        mTransFilterInput.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                    }
                    mTransFilterInput.setTransform3D(resultMat);
                    int textureId = mTransFilterInput.onDrawToTexture(
                            textureBuffer.getTextureId(),
                            anchorTopLeft ? glCubeBufferTL : glCubeBuffer,
                            glTextureBuffer);
                    // recover filter frame buffer size
                    mTransFilterInput.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                    textureBuffer.setTextureId(textureId);
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                } else if (mDoBrightness) {
                    // Built once with both shader pairs and the stored brightness and factor;
                    // setBrightness and setSmoothness then post updates to it.
                    if (mExtBrightnessInput == null) {
                        mExtBrightnessInput = new GPUImageExtBrightnessFilter(
                                LoadExtBrightnessVertexShader(1),
                                LoadExtBrightnessOesFragmentShader(1),
                                LoadExtBrightnessVertexShader(2),
                                LoadExtBrightnessOesFragmentShader(2),
                                true
                        );
                        mExtBrightnessInput.onInit();
                        mExtBrightnessInput.setBrightness(mBrightness);
                        mExtBrightnessInput.setDistanceNormalizationFactor(mDistanceNormalizationFactor);
                    }

                    android.graphics.Matrix transformMatrix = new android.graphics.Matrix(textureBuffer.getTransformMatrix());
                    float[] mat = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix);
                    mExtBrightnessInput.initGPUImageInputFrameBuffer(textureBuffer.getWidth(), textureBuffer.getHeight());
                    mExtBrightnessInput.setTextureTransformMatrix(mat);
                    mExtBrightnessInput.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());

                    int textureId = mExtBrightnessInput.onDrawToTexture(textureBuffer.getTextureId(),
                            glCubeBuffer,
                            glTextureBuffer);

                    textureBuffer.setTextureId(textureId);
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                }
                // Runs after every internal pass, including one where no branch drew.
                mEglBase.swapBuffers();
            });
        }
    }

    /**
     * Runs only when an external filter is set, after the internal stage, on the GL thread with
     * the frame thread blocked. The filter receives the current width, height, frame rotation,
     * texture id and the optional YUV bytes, and may return a new texture id.
     */
    private void externalFilterProcess(TextureBufferImpl textureBuffer, int rotation, byte[] yuvData) {
        if (mExternalFilter != null) {
            ThreadUtils.invokeAtFrontUninterruptibly(mEglHandler, () -> {
                if (mEglBase == null) {
                    mEglBase = EglBase.create(mEglSharedContext, EglBase.CONFIG_PIXEL_BUFFER);
                    mEglBase.createDummyPbufferSurface();
                    mEglBase.makeCurrent();
                }
                if (mNeedRemake) {
                    mEglBase.makeCurrent();
                    mNeedRemake = false;
                }

                // A Texture2D external filter cannot sample OES, so a raw camera frame is first
                // redrawn into a 2D texture with the 180-degree X flip. The flip has a matrix of
                // its own, so the builtin transform's resultMat is left as it is.
                if (textureBuffer.getType() != VideoFrame.TextureBuffer.Type.RGB
                        && mExternalTextureType == Constants.TextureType.Texture2D) {
                    // Built once, with the flip matrix set only at creation; its output size is
                    // reset on every frame below.
                    if (mDummyFilter == null) {
                        mDummyFilter = new GPUImageExtTransformFilter(
                                LoadTransformVertexShader(),
                                LoadTransformOesFragmentShader());
                        mDummyFilter.onInit();
                        mDummyFilter.setIgnoreAspectRatio(false);
                        mDummyFilter.setAnchorTopLeft(false);
                        mDummyFilter.initGPUImageInputFrameBuffer(textureBuffer.getWidth(), textureBuffer.getHeight());

                        float[] transformMat = new float[16];
                        Matrix.setIdentityM(transformMat, 0);

                        // apply rotation
                        Matrix.rotateM(transformMat, 0, 180.0f, 1.0f, 0.0f, 0.0f);

                        float[] projectMat = new float[16];
                        Matrix.setIdentityM(projectMat, 0);

                        float[] flipMat = new float[16];
                        // identity * identity after the X rotation gives a matrix that negates y
                        // and z.
                        Matrix.multiplyMM(flipMat, 0, transformMat, 0, projectMat, 0);
                        mDummyFilter.setTransform3D(flipMat);
                    }
                    mDummyFilter.onOutputSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                    int textureId = mDummyFilter.onDrawToTexture(textureBuffer.getTextureId(),
                            glCubeBuffer,
                            glTextureBuffer);
                    textureBuffer.setTextureId(textureId);
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                }

                int externalFilteredId = mExternalFilter.onVideoFrame(textureBuffer.getWidth(),
                        textureBuffer.getHeight(),
                        rotation,
                        textureBuffer.getTextureId(),
                        yuvData);
                GLES20.glFinish(); // wait for external OpenGL operations

                // A result of -1 or the input id leaves the buffer's texture and type as they are.
                if (externalFilteredId != -1 && externalFilteredId != textureBuffer.getTextureId()) {
                    textureBuffer.setTextureId(externalFilteredId);
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                }
            });
        }
    }

    // Computes the perspective matrix mapping the rect onto the quad (x0,y0) top left, (x1,y1) bottom left,
    // (x2,y2) top right, (x3,y3) bottom right.
    private void calcMatRectToQuad(float[] mat, float[] rect,
                                   float x0, float y0,
                                   float x1, float y1,
                                   float x2, float y2,
                                   float x3, float y3) {
        // Worked case with the unit-square rect: TL (0,0), BL (0,1), TR (1,0), BR (1,1) gives norm
        // = -1, xScale = yScale = -1 and every other term 0, so mat comes out as the identity. The
        // class defaults TL (1,0), BL (1,1), TR (0,0), BR (0,1) give norm 1, mat[5] = -1 and
        // mat[13] = 1, that is y' = 1 - y with x unchanged.
        float rect_x = rect[0];
        float rect_y = rect[1];
        float rect_w = rect[2];
        float rect_h = rect[3];

        float x0_x1 = x1 - x0;
        float x1_x2 = x2 - x1;
        float x3_x2 = x3 - x2;
        float x0_x3 = x0 - x3;
        float x2_x0 = x2 - x0;
        float x3_x1 = x3 - x1;

        float xScale = -rect_h * (y1 * y2 * x0_x3 + y1 * y3 * x2_x0
                - y0 * y3 * x1_x2 + y0 * y2 * x3_x1);
        float rot21 = rect_w * (y1 * y2 * x0_x3 + y2 * y3 * x0_x1
                + y0 * y3 * x1_x2 + y0 * y1 * x3_x2);
        float xTranslate = rect_h * rect_x * (y1 * y2 * x0_x3 + y1 * y3 * x2_x0
                - y0 * y3 * x1_x2 + y0 * y2 * x3_x1)
                - rect_h * rect_w * y0 * (y3 * x1_x2 - y2 * x3_x1 + y1 * x3_x2)
                - rect_w * rect_y * (y1 * y2 * x0_x3 + y2 * y3 * x0_x1
                + y0 * y3 * x1_x2 + y0 * y1 * x3_x2);
        float rot12 = rect_h * (-y3 * x0_x1 * x2 + y1 * x0 * x3_x2
                - y0 * x1 * x3_x2 - y2 * x0 * x3
                + y2 * x1 * x3);
        float yScale = rect_w * (y3 * x1 * x2_x0 - y2 * x0 * x3_x1
                - y1 * x2_x0 * x3 + y0 * x2 * x3_x1);
        float yTranslate = -(rect_w * (y3 * (rect_y * x1 * x2_x0 + rect_h * x0 * x1_x2)
                - y2 * (rect_h + rect_y) * x0 * x3_x1 + rect_h * y1 * x0 * x3_x2
                + y1 * rect_y * (x0 - x2) * x3
                + y0 * rect_y * x2 * (-x1 + x3)) - rect_h * rect_x * (y3
                * x0_x1 * x2 - y1 * x0 * x3_x2
                + y2 * (x0 - x1) * x3
                + y0 * x1 * (-x2 + x3)));
        float yProject = rect_h * (y2 * x0_x1 - y3 * x0_x1 + (-y0 + y1) * x3_x2);
        float xProject = rect_w * (-y1 * x2_x0 + y3 * x2_x0 + (y0 - y2) * x3_x1);
        float norm = rect_w * rect_y
                * (y1 * x2_x0 - y3 * x2_x0 - y0 * x3_x1 + y2 * x3_x1) + rect_h
                * (rect_x * (-(y2 * x0_x1) + y3 * x0_x1 + y0 * x3_x2 - y1 * x3_x2)
                + rect_w * (-(y2 * x1) + y3 * x1 + y1 * x2
                - y3 * x2 - y1 * x3 + y2 * x3));

        // keep the divisor away from zero
        float kEpsilon = 0.0001f;
        // A norm inside ±0.0001 is pushed out to that bound, keeping its sign: 0.00005 becomes
        // 0.0001 and -0.00003 becomes -0.0001. An exact 0 becomes -0.0001 because the sign test is
        // norm > 0.
        if (Math.abs(norm) < kEpsilon) {
            norm = kEpsilon * (norm > 0.0f ? 1.0f : -1.0f);
        }

        // Filled column-major: indexes 0, 1, 4 and 5 hold the 2D linear part, 12 and 13 the
        // translation, 3 and 7 the projective bottom row, and z passes through unchanged.
        mat[0] = xScale / norm;
        mat[1] = rot12 / norm;
        mat[2] = 0.0f;
        mat[3] = yProject / norm;
        mat[4] = rot21 / norm;
        mat[5] = yScale / norm;
        mat[6] = 0.0f;
        mat[7] = xProject / norm;
        mat[8] = 0.0f;
        mat[9] = 0.0f;
        mat[10] = 1.0f;
        mat[11] = 0.0f;
        mat[12] = xTranslate / norm;
        mat[13] = yTranslate / norm;
        mat[14] = 0.0f;
        mat[15] = 1.0f;
    }

    /**
     * Shader sources come from native code through JNI and are fetched only when a filter is first
     * built.
     */
    private native String LoadVertexShader();

    private native String LoadFragmentShader();

    private native String LoadTransformVertexShader();

    private native String LoadTransformOesFragmentShader();

    private native String LoadTransformFragmentShader();

    private native String LoadExtBrightnessOesFragmentShader(int mode);

    private native String LoadExtBrightnessVertexShader(int mode);

    /**
     * Vertex positions spanning -1..1 on both axes, as four (x, y) corners; used by the beautify,
     * brightness and flip draws and by the transform draws while anchorTopLeft is false.
     */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Same corner order over 0..1, used by the transform draws while anchorTopLeft is true.
     */
    public static final float[] CUBE_TL = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
}
