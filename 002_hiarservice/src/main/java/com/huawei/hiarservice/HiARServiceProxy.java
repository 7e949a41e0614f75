/*
 * Connects an app's GL render loop to a remote AR session reached through a bound service. The
 * constructor binds to the service, and the connection callback stores the session interface and
 * moves the state from Paused to BinderConnected. The first update() on a thread with a current GL
 * context and a texture name creates a SurfaceTexture on that texture and hands its Surface and a
 * point-cloud listener to the service. After that, each update() latches the newest camera image
 * and asks the service for a frame at that image's timestamp. View size and rotation set the crop
 * ratios used by the projection and UV helpers, and config changes are queued for the next
 * update(); mState and most fields are guarded by syncObject, while frame arrival is signalled on
 * the textureAvailable monitor.
 */
package com.huawei.hiarservice;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.opengl.Matrix;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import com.huawei.hiarservice.exceptions.HiARInternalException;
import com.huawei.hiarservice.exceptions.HiARMissingGlContext;
import com.huawei.hiarservice.exceptions.HiARSessionPausedException;
import com.huawei.hiarservice.exceptions.HiARTextureNotSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AR service proxy aidl face, the bridge connects huawei hiar engine
 *
 * Binder-side proxy for the AR service that also listens for camera frames on the preview
 * SurfaceTexture.
 */
@TargetApi(21)
public class HiARServiceProxy extends Binder
        implements SurfaceTexture.OnFrameAvailableListener {
    private static String TAG = HiARServiceProxy.class.getSimpleName();

    /**
     * Splits the remaining wait budget into the milliseconds-plus-nanoseconds pair that
     * Object.wait takes.
     */
    private static final long NANOSECONDS_IN_MILLISECOND = 1000000L;
    /**
     * update() waits this long for a fresh camera image before going on with whatever image is
     * current.
     */
    private static final long BLOCKING_UPDATE_TIMEOUT_MS = 20L;
    /**
     * Quarter-turn rotations about Z are given as quaternion components; sin and cos of 45 degrees
     * both equal this value, which gives a 90 degree turn.
     */
    private static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);
    private static final HiARPose ROTATE_Z_90
            = HiARPose.makeRotation(0.0f, 0.0f, SQRT_ONE_HALF, SQRT_ONE_HALF);
    private static final HiARPose ROTATE_Z_180
            = HiARPose.makeRotation(0.0f, 0.0f, 1.0f, 0.0f);
    private static final HiARPose ROTATE_Z_270 =
            HiARPose.makeRotation(0.0f, 0.0f, -SQRT_ONE_HALF, SQRT_ONE_HALF);
    /**
     * Indexed by displayRotation, the value Display.getRotation() returns (0 to 3): index 0 maps
     * to a 90 degree turn, 1 to identity, 2 to 270 and 3 to 180.
     */
    private static final HiARPose[] GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA = {
            ROTATE_Z_90, HiARPose.IDENTITY, ROTATE_Z_270, ROTATE_Z_180};

    private IHiARSession hiARService;
    private Display display;
    private Context context;
    /**
     * -1 means no GL texture name has been given yet; update() throws HiARTextureNotSet until
     * setCameraTextureName supplies one.
     */
    private AtomicInteger mTextureId = new AtomicInteger(-1);
    private SurfaceTexture mSTexture = null;
    private Surface mSurface = null;
    /**
     * Default buffer size of the SurfaceTexture, applied once when it is created.
     */
    private Size mPreviewSize = new Size(1280, 960);
    // Texture notified from outside, True means a new frame coming from camera.
    private AtomicBoolean textureAvailable = new AtomicBoolean(false);
    /**
     * Records whether the "on" event was sent, so resume() and pause() each send their event only
     * once per transition; it doubles as the lock for that step.
     */
    private AtomicBoolean isPowerSaving = new AtomicBoolean(false);

    private HiARFrame lastFrame; // Store the last frame
    /**
     * Placeholder returned by update() when latching an image fails before the camera has produced
     * one.
     */
    private final HiARFrame noCameraImageYetFrame = new HiARFrame();
    /**
     * Timestamp in nanoseconds of the image last latched by updateTexImage, passed to the
     * service's update().
     */
    private long frameTimeStamp;
    /**
     * Written by setDisplayGeometry and taken by update() with getAndSet(null), so each config is
     * sent once; a newer config set before then replaces an older one.
     */
    private AtomicReference<HiARConfig> pendingConfigChange = new AtomicReference<>(null);
    /**
     * Its keys are copied as ints into every config that setDisplayGeometry builds, so they
     * override the service's values.
     */
    private HiARConfig resumeConfig;
    private final Object syncObject = new Object();
    /**
     * Moves Paused -> BinderConnected -> TextureConnected -> CameraStreaming; pause() returns it
     * to Paused.
     */
    private AtomicReference<SessionState> mState = new AtomicReference<>(SessionState.Paused);
    /**
     * Last rotation read from the display; it indexes the rotation table and is passed to
     * getCameraIntrinsics.
     */
    private int displayRotation = 0;

    /**
     * Last view size given; it is replayed when the session reaches TextureConnected and whenever
     * the display changes.
     */
    public float viewWidth = 0.0f;
    public float viewHeight = 0.0f;
    // Width and height ratio of Crop texture, 0 for width and 1 for height
    private float[] cropArray = new float[]{1.0f, 1.0f};
    /**
     * Volatile because the binder thread replaces it while update() reads it on the GL thread.
     */
    private volatile HiARPointClouds pointClouds = new HiARPointClouds();

    /**
     * Handed to the service in connectOnTextureAvailable; it receives point clouds on a binder
     * thread.
     */
    IHiARServiceListener serviceListener = new IHiARServiceListener.Stub() {
        @Override
        public void onPointCloudAvailable(HiARPointClouds pcs) {
            // A new object replaces the old one and the points are cloned, so a frame already
            // holding the previous cloud is not changed. This runs on a binder thread, so the new
            // object is filled before it is published.
            HiARPointClouds received = new HiARPointClouds();
            received.timestampNs = pcs.timestampNs;
            received.numPoints = pcs.numPoints;
            received.points = pcs.points.clone();
            pointClouds = received;
            Log.d(TAG, "received PointClouds!!");
        }
    };

    /**
     * Set by updateCropRatios and copied into the next frame from update(), then cleared, so only
     * one frame reports each change.
     */
    private boolean viewGeometryChanged = false;
    /**
     * Holds 32 floats: the crop scale matrix in 0-15 and the frustum in 16-31, multiplied in
     * projectionMatrixFromCameraIntrinsics.
     */
    private float[] projectionMatrixScratch = new float[32];
    /**
     * Once setBinder succeeds it is not called again; a failed call is retried on the next pass
     * through session setup.
     */
    private boolean isSetBinder = false;
    /**
     * Registered by resume() and unregistered by pause(), so at most one is held at a time.
     */
    private DisplayManager.DisplayListener displayListener;

    /**
     * Runs when the camera writes a new image into the SurfaceTexture. It sets the flag and
     * notifies while holding the same monitor that waitForBooleanNoSpuriousWakeup waits on, so a
     * waiting update() wakes at once.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (textureAvailable) {
            Log.d(TAG, "onFrameAvailable");
            textureAvailable.set(true);
            textureAvailable.notify();
        }
    }

    /**
     * Binding is asynchronous, so hiARService stays null until onServiceConnected runs.
     */
    public HiARServiceProxy(Display display, Context context) {
        this.context = context;
        this.display = display;
        arBindService(context);
    }

    /**
     * Sends a reflective "on" event to a platform performance class. Missing classes, methods or
     * fields are only printed and the flag is still set, so resume goes on without the platform
     * class.
     */
    public void resume(HiARConfig config) {
        synchronized (isPowerSaving) {
            if (!isPowerSaving.get()) {
                try {
                    Class<?> uniPerfClazz = Class.forName("android.iawareperf.UniPerf");
                    Method getUniPerfInstance = uniPerfClazz.getMethod("getInstance");
                    Object uniPerfInstance = getUniPerfInstance.invoke(uniPerfClazz);
                    Method uniPerfEvent = uniPerfClazz.getMethod("uniPerfEvent", int.class, String.class, int[].class);
                    Field UNIPERF_EVENT_ON = uniPerfClazz.getField("UNIPERF_EVENT_ON");
                    int[] values = {UNIPERF_EVENT_ON.getInt(null)};
                    uniPerfEvent.invoke(uniPerfInstance, 12360, context.getPackageName(), values);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                isPowerSaving.set(true);
                isPowerSaving.notify();
            }
        }
        // If the binder is already connected, the state advances here; otherwise
        // onServiceConnected does it when binding completes.
        synchronized (syncObject) {
            // Set display listener for detecting display geometry changes.
            setDisplayListener();
            // Set private config.
            resumeConfig = config;
            if (hiARService != null) {
                Log.d(TAG, "connect with service");
                mState.set(SessionState.BinderConnected);
            }
        }
    }

    /**
     * Sends the matching "off" event only if resume() sent "on", then removes the display listener
     * and pauses the remote session.
     */
    public void pause() {
        synchronized (isPowerSaving) {
            if (isPowerSaving.get()) {
                try {
                    Class<?> uniPerfClazz = Class.forName("android.iawareperf.UniPerf");
                    Method getUniPerfInstance = uniPerfClazz.getMethod("getInstance");
                    Object uniPerfInstance = getUniPerfInstance.invoke(uniPerfClazz);
                    Method uniPerfEvent = uniPerfClazz.getMethod("uniPerfEvent", int.class, String.class, int[].class);
                    Field UNIPERF_EVENT_OFF = uniPerfClazz.getField("UNIPERF_EVENT_OFF");
                    int[] values = {UNIPERF_EVENT_OFF.getInt(null)};
                    uniPerfEvent.invoke(uniPerfInstance, 12360, context.getPackageName(), values);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                isPowerSaving.set(false);
                isPowerSaving.notify();
            }
        }

        synchronized (syncObject) {
            // The listener is removed even when the session is already paused, so a later resume()
            // starts from no listener.
            if (displayListener != null) {
                ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                        .unregisterDisplayListener(displayListener);
                displayListener = null;
            }
            if (mState.get() == SessionState.Paused) {
                Log.d(TAG, "pause() called on a paused session");
                return;
            }
            try {
                hiARService.pause();
            } catch (RemoteException e) {
                Log.e(TAG, "cannot found remote service");
            }
            // Stale point clouds and the last frame are dropped so none carry over into the next
            // resume.
            pointClouds = new HiARPointClouds();
            lastFrame = null;
            mState.set(SessionState.Paused);
        }
    }

    /**
     * Waits briefly for a new camera image, then checks the preconditions: not paused, a current
     * EGL context, and a texture name. On the first call after binding it sets up the texture,
     * then pushes any queued config, latches the image and fetches a frame. It returns null when
     * the remote update call fails.
     */
    public HiARFrame update() {
        if (!waitForBooleanNoSpuriousWakeup()) {
            if (mState.get().isStreaming) {
                switch (mState.get()) {
                    case Paused:
                        return lastFrame;
                    default:
                        // Ignore and fall through.
                }
            }
        }

        synchronized (syncObject) {
            if (mState.get() == SessionState.Paused) {
                throw new HiARSessionPausedException();
            }
            // The SurfaceTexture is created and updated on the GL texture, so a context must be
            // current on the calling thread.
            if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
                throw new HiARMissingGlContext();
            }
            if (mTextureId.get() == -1) {
                throw new HiARTextureNotSet();
            }

            // Setup the session the first time when the surface is given.
            if (mState.get() == SessionState.BinderConnected) {
                // May throw HiARInternalException, which leaves the state at BinderConnected.
                connectOnTextureAvailable();
                if (!isSetBinder) {
                    try {
                        hiARService.setBinder(this);
                        Log.d(TAG, "setBinder");
                        isSetBinder = true;
                    } catch (Exception e) {
                        Log.d(TAG, "setBinder failed");
                    }
                }
                // The geometry is replayed now because setDisplayGeometry only queues a config
                // past BinderConnected; earlier calls stored only the width and height. If no size
                // was ever given, it logs and queues nothing.
                mState.set(SessionState.TextureConnected);
                setDisplayGeometry(viewWidth, viewHeight);
            }

            // Push a pending config change to the service.
            if (pendingConfigChange.get() != null) {
                try {
                    // getAndSet runs before the remote call, so a config whose send throws
                    // RemoteException is dropped rather than retried.
                    hiARService.setConfig(pendingConfigChange.getAndSet(null));
                } catch (RemoteException e) {
                    Log.e(TAG, "cannot found remote service");
                }
            }

            try {
                // Latches the newest camera image into the GL texture; the timestamp is in
                // nanoseconds.
                mSTexture.updateTexImage();
                frameTimeStamp = mSTexture.getTimestamp();
            } catch (AndroidRuntimeException ae) {
                // In TextureConnected a failure means the camera has not produced an image yet, so
                // the placeholder frame is returned; in any other state it is treated as an
                // internal error.
                switch (mState.get()) {
                    case Paused:
                        throw new HiARInternalException("Unexpected state: " + mState.get());
                    case BinderConnected:
                        throw new HiARInternalException("Unexpected state: " + mState.get());
                    case TextureConnected:
                        lastFrame = noCameraImageYetFrame;
                        return noCameraImageYetFrame;
                    case CameraStreaming:
                        throw new HiARInternalException("Unexpected state: " + mState.get());
                    default:
                        break;
                }
            }
            try {
                // The frame is given the geometry flag and the latest point cloud, and the first
                // successful fetch moves the state to CameraStreaming.
                lastFrame = hiARService.update(frameTimeStamp);
                lastFrame.viewGeometryChanged = viewGeometryChanged;
                lastFrame.pointCloud = pointClouds;  // assign the last point cloud
                viewGeometryChanged = false;
                mState.set(SessionState.CameraStreaming);
                return lastFrame;
            } catch (RemoteException e) {
                Log.e(TAG, "cannot found remote service");
            }
        }
        return null;
    }

    /**
     * Works only in TextureConnected or CameraStreaming; in other states, or on RemoteException,
     * it returns null.
     */
    public HiARAnchor addAnchor(HiARPose pose) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when addAnchor.");
                return null;
            } else {
                return new HiARAnchor(hiARService.addAnchor(pose), pose);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
        return null;
    }

    /**
     * Writes 16 floats into dest at offset from the intrinsics for the current rotation. dest is
     * left untouched before the texture is connected or when the intrinsics are null.
     */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when getProjectionMatrix.");
                return;
            } else {
                synchronized (syncObject) {
                    HiARCameraIntrinsics intrin = hiARService.getCameraIntrinsics(0, displayRotation);

                    if (intrin != null) {
                        projectionMatrixFromCameraIntrinsics(intrin, dest, offset, near, far);
                    } else {
                        Log.e(TAG, "cannot get CameraIntrinsics");
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
    }

    /**
     * Returns false before the texture is connected or on RemoteException; otherwise it returns
     * the service's answer.
     */
    public boolean isSupported(HiARConfig config) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when isSupported.");
                return false;
            } else {
                return hiARService.isSupported(config);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
            return false;
        }
    }

    /**
     * Ignored before the texture is connected; the ids go to the service unchanged.
     */
    public void removeAnchors(int[] anchorIds) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when removeAnchors.");
                return;
            } else {
                hiARService.removeAnchor(anchorIds);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
    }

    /**
     * Only stored; the name is used when the SurfaceTexture is first created in update(), and any
     * value other than -1 passes the check there.
     */
    public void setCameraTextureName(int textureId) {
        mTextureId.set(textureId);
    }

    /**
     * A non-positive size is logged rather than thrown. The size is stored in every state, but the
     * config is built and queued, and the crop recomputed, only after the texture is connected.
     * The config starts from the service's current values, adds the display size, and is then
     * overridden by the resume keys.
     */
    public void setDisplayGeometry(float viewWidth, float viewHeight) {
        try {
            if (viewWidth <= 0.0f || viewHeight <= 0.0f) {
                throw new IllegalArgumentException("width must be greater than zero");
            }

            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;

            synchronized (syncObject) {
                if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                    Log.d(TAG, "status is not TextureConnected when setDisplayGeometry.");
                } else {
                    if (this.display != null) {
                        // With no display, the previous rotation is kept.
                        displayRotation = display.getRotation();
                    }
                    HiARConfig config = new HiARConfig();
                    hiARService.getConfig(config);

                    config.putDouble("displayWidth", this.viewWidth);
                    config.putDouble("displayHeight", this.viewHeight);
                    for (String key : resumeConfig.keySet()) {
                        config.putInt(key, resumeConfig.getInt(key));
                    }
                    pendingConfigChange.set(config);
                    updateCropRatios(displayRotation, viewWidth, viewHeight);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "illegal argument exception: preview width error");
        }
    }

    /**
     * Returns at once if a frame is already flagged. Otherwise it waits on the monitor and
     * subtracts the time slept from the budget, so wakeups without the flag do not extend the
     * total. For example, 20 ms is 20,000,000 ns, which gives wait(20, 0); waking after 5 ms
     * leaves 15,000,000 ns, which gives wait(15, 0). Consuming the flag clears it, so each frame
     * wakes only one update().
     */
    private boolean waitForBooleanNoSpuriousWakeup() {
        synchronized (textureAvailable) {
            if (textureAvailable.getAndSet(false)) {
                Log.d(TAG, "texture is Available and return");
                return true;
            }

            for (long t = BLOCKING_UPDATE_TIMEOUT_MS * NANOSECONDS_IN_MILLISECOND; t > 0; ) {
                long startNs = System.nanoTime();
                try {
                    textureAvailable.wait(
                            t / NANOSECONDS_IN_MILLISECOND,
                            (int) (t % NANOSECONDS_IN_MILLISECOND));
                } catch (InterruptedException e) {
                    // Ignore.
                }
                if (textureAvailable.getAndSet(false)) {
                    Log.d(TAG, "wait for a few time then texture is Available and return");
                    return true;
                }
                long finishNs = System.nanoTime();
                t -= finishNs - startNs;
            }

            Log.d(TAG, "can not wait for texture available");
            return false;
        }
    }

    /**
     * The SurfaceTexture and Surface are created only once, while the listener and preview surface
     * are sent to the service on each attempt, so a retry after a failure reuses them.
     */
    private void connectOnTextureAvailable() {
        if (mState.get() == SessionState.TextureConnected) {
            Log.d(TAG, "surface has initial, no need again.");
            return;
        }
        if (mSTexture == null) {
            mSTexture = new SurfaceTexture(mTextureId.get());
            mSTexture.setOnFrameAvailableListener(this);
            mSTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
        if (null == mSurface) {
            mSurface = new Surface(mSTexture);
        }
        try {
            hiARService.setHiARServiceListener(serviceListener);
            hiARService.setPreviewSurface(mSurface);
            Log.d(TAG, "connect to  HiARSessionManager");
        } catch (Exception e) {
            Log.d(TAG, "can not connect to  HiARSessionManager");
            // Leaves the state at BinderConnected, so the next update() tries again.
            throw new HiARInternalException("can not connect to HiARSessionManager");
        }
    }

    /**
     * Registration needs a Looper on the calling thread; without one no listener is installed and
     * rotation changes arrive only through explicit setDisplayGeometry calls.
     */
    private void setDisplayListener() {
        // If the given handler is null, the looper associated with the calling thread is used.  If the
        // calling thread does not have a looper, the main looper is used.
        Looper looper = Looper.myLooper();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        if (displayManager != null && looper != null) {
            // A resume() without pause() replaces the listener instead of adding another.
            if (displayListener != null) {
                displayManager.unregisterDisplayListener(displayListener);
            }
            displayManager.registerDisplayListener(
                    displayListener = new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {
                            // No-op
                        }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            // Reuses the stored size, so a rotation change alone recomputes the
                            // crop and queues a new config.
                            setDisplayGeometry(viewWidth, viewHeight);
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {
                            // No-op
                        }
                    },
                    null /* default looper: Thread-local looper */);
        } else {
            Log.e(TAG, "No DisplayManager available.");
        }
    }

    /**
     * Maps view UVs to camera texture UVs. Each (u, v) pair is scaled about the centre by
     * cropArray, then rotated about (0.5, 0.5) by the inverse of the rotation for displayRotation.
     * Both buffers advance. For example, with cropArray {1, 0.75} and rotation 1 (identity), (0,
     * 0) becomes (0, 0.125) and (1, 1) becomes (1, 0.875).
     */
    public void transformDisplayUvCoordinates(FloatBuffer uvCoords, FloatBuffer regenerateTexCoords) {
        if (uvCoords.remaining() % 2 != 0) {
            throw new IllegalArgumentException("Length of texCoords must be a multiple of 2.");
        }
        if (regenerateTexCoords.remaining() < uvCoords.remaining()) {
            throw new IllegalArgumentException("Output buffer is smaller than input");
        }
        synchronized (syncObject) {
            HiARPose displayUvFromGlUv = HiARPose.makeTranslation(0.5f, 0.5f, 0.0f)
                    .compose(GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA[displayRotation].inverse())
                    .compose(HiARPose.makeTranslation(-0.5f, -0.5f, 0.0f));
            // Input point in slots 0-2 with z left at 0, transformed output in slots 3-5.
            float[] uvRotated = new float[6];
            while (uvCoords.hasRemaining()) {
                uvRotated[0] = (uvCoords.get() - 0.5f) * cropArray[0] + 0.5f;
                uvRotated[1] = (uvCoords.get() - 0.5f) * cropArray[1] + 0.5f;
                displayUvFromGlUv.transformPoint(uvRotated, 0, uvRotated, 3);
                regenerateTexCoords.put(uvRotated[3]);
                regenerateTexCoords.put(uvRotated[4]);
            }
        }
    }

    /**
     * Compares the camera's field-of-view aspect (width/fx over height/fy) with the view's aspect
     * and crops the axis that is relatively wider. For example, a 640x480 image with fx = fy = 500
     * gives 1.333, and a 1080x1920 view gives 0.5625, so cropArray becomes {0.421875, 1}.
     */
    private void updateCropRatios(int rotation, float width, float height) throws RemoteException {
        synchronized (syncObject) {
            displayRotation = rotation;
            // Intrinsics depend on rotation, so the stored rotation is updated first; on null the
            // old crop values stay.
            HiARCameraIntrinsics intrin = hiARService.getCameraIntrinsics(0, displayRotation);
            if (intrin == null) {
                Log.e(TAG, "getCameraIntrinsicsNative ERROR! rotation = " + rotation +
                        ", width = " + width + ", height = " + height);
                return;
            }
            float cameraAspectRatio = (intrin.width / intrin.fx) / (intrin.height / intrin.fy);
            float imageAspectRatio = width / height;
            if (imageAspectRatio < cameraAspectRatio) {
                cropArray[0] = imageAspectRatio / cameraAspectRatio;
                cropArray[1] = 1.0f;
            } else {
                cropArray[0] = 1.0f;
                cropArray[1] = cameraAspectRatio / imageAspectRatio;
            }
            viewGeometryChanged = true;
        }
    }

    /**
     * Builds an off-centre frustum from pixel intrinsics: half the image size times near/f gives
     * the bounds at the near plane, shifted by how far the principal point sits from the image
     * centre. For example, near 0.1, fx 500, width 640 and cx 320 give left -0.064 and right
     * 0.064. The y offset is negated to turn image rows, counted downward, into GL's upward y.
     */
    private void projectionMatrixFromCameraIntrinsics(
            HiARCameraIntrinsics intrin,
            float[] dest,
            int offset,
            float near,
            float far) {
        Log.d(TAG, "calProjectMatrix");
        float fx = intrin.fx; // Focal length.
        float fy = intrin.fy;
        float cx = intrin.cx; // Camera principal axis.
        float cy = intrin.cy;
        float width = intrin.width; // Image size.
        float height = intrin.height;
        float xScale = near / fx;
        float yScale = near / fy;
        float offsetX = (cx - width / 2.0f) * xScale;
        float offsetY = -(cy - height / 2.0f) * yScale;

        Matrix.setIdentityM(projectionMatrixScratch, 0);
        synchronized (syncObject) {
            // Crop for keep aspect ratio.
            projectionMatrixScratch[0] = 1.0f / cropArray[0];
            projectionMatrixScratch[5] = 1.0f / cropArray[1];
        }
        Matrix.frustumM(
                projectionMatrixScratch,
                16,
                xScale * -width / 2.0f - offsetX,
                xScale * width / 2.0f - offsetX,
                yScale * -height / 2.0f - offsetY,
                yScale * height / 2.0f - offsetY,
                near,
                far);

        // dest = crop scale x frustum, so the crop is applied in clip space after projection.
        Matrix.multiplyMM(dest, offset, projectionMatrixScratch, 0, projectionMatrixScratch, 16);
    }

    /**
     * Returns null unless exactly one service matches, so zero matches and several matches both
     * fail; otherwise it copies the intent and pins the component.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            Log.d(TAG, "can not find the intent acceptor");
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only Paused moves to BinderConnected, so a reconnect does not reset a session that
            // is further along.
            synchronized (syncObject) {
                Log.d(TAG, "bind a connection with service");
                hiARService = IHiARSession.Stub.asInterface(service);
                if (mState.get() == SessionState.Paused) {
                    mState.set(SessionState.BinderConnected);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected called since the service is lost or stop!");
            hiARService = null;
            Toast.makeText(context, "HiAREngine not in service now, disconnected!", Toast
                    .LENGTH_SHORT).show();
            TimerTask task = new TimerTask() {
                public void run() {
                    System.exit(0);
                }
            };
            Timer timer = new Timer();
            long delay = 2000;
            timer.schedule(task, delay);
        }
    };

    /**
     * Binds to a fixed package and action; if the explicit intent cannot be built, nothing is
     * bound and hiARService stays null.
     */
    public void arBindService(Context context) {
        Log.d(TAG, "arBindService");
        Intent implicitIntent = new Intent();
        implicitIntent.setPackage("com.huawei.hiarservice");
        implicitIntent.setAction("com.huawei.hiarservice.HI_ARCORE_SERVICE");
        Intent explicitIntent = createExplicitFromImplicitIntent(context, implicitIntent);
        // No matching service installed: nothing to bind.
        if (explicitIntent == null) {
            return;
        }
        context.bindService(explicitIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Android throws IllegalArgumentException when unbinding a connection that was never bound, so
     * call this only after a successful bind.
     */
    public void arUnbindService(Context context) {
        Log.d(TAG, "arUnbindService");
        context.unbindService(connection);
    }

    /**
     * isStreaming is true only for CameraStreaming; isConnected is false only for Paused.
     */
    enum SessionState {
        Paused(false, false),
        BinderConnected(true, false),
        TextureConnected(true, false),
        CameraStreaming(true, true);

        final boolean isConnected;
        final boolean isStreaming;

        SessionState(boolean isConnected, boolean isStreaming) {
            this.isConnected = isConnected;
            this.isStreaming = isStreaming;
        }
    }
}
