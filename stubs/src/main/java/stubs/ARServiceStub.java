// Stand-in for the device's AR service (see the class comment); not part of the libraries.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import com.huawei.hiarservice.HiARAnchor;
import com.huawei.hiarservice.HiARCameraIntrinsics;
import com.huawei.hiarservice.HiARConfig;
import com.huawei.hiarservice.HiARFrame;
import com.huawei.hiarservice.HiARPlane;
import com.huawei.hiarservice.HiARPointClouds;
import com.huawei.hiarservice.HiARPose;
import com.huawei.hiarservice.IHiARServiceListener;
import com.huawei.hiarservice.IHiARSession;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's AR service, which this machine does not have. install() makes it the
 * one service that answers the proxy's bind under Robolectric. It keeps the config and anchors it
 * is given and makes each frame from them: a display pose that moves 1 cm along x each frame
 * (tracked once a preview surface is set), its view matrix, one plane, the anchors, and a point
 * cloud of the anchors' positions for the listener. Its camera is 1280x960 with fx = fy = 1000.
 */
public class ARServiceStub extends IHiARSession.Stub {
    private static final String ACTION = "com.huawei.hiarservice.HI_ARCORE_SERVICE";
    private static final ComponentName COMPONENT =
            new ComponentName("com.huawei.hiarservice", "com.huawei.hiarservice.ARService");

    private HiARConfig mConfig = new HiARConfig();
    private final Map<Integer, HiARPose> mAnchors = new LinkedHashMap<>();
    private int mNextAnchorId = 1;
    private int mFrameCount = 0;
    private boolean mHasSurface = false;
    private IHiARServiceListener mListener;

    public static ARServiceStub install(Application application) {
        ARServiceStub service = new ARServiceStub();
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service);
        // As on a device, unbinding does not report the service as lost.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    @Override
    public void pause() {
        mHasSurface = false;
    }

    @Override
    public void setBinder(IBinder binder) {
    }

    @Override
    public void setConfig(HiARConfig config) {
        mConfig = config;
    }

    @Override
    public void getConfig(HiARConfig config) {
        Parcel parcel = Parcel.obtain();
        mConfig.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        config.readFromParcel(parcel);
        parcel.recycle();
    }

    @Override
    public HiARFrame update(long timestamp) throws RemoteException {
        mFrameCount++;
        HiARFrame frame = new HiARFrame();
        frame.timestamp = timestamp;
        frame.displayPose = HiARPose.makeTranslation(0.01f * mFrameCount, 0.0f, 0.0f);
        frame.displayPose.statusCode = mHasSurface ? 1 : 0;
        frame.viewMatrix = toMatrix(frame.displayPose.inverse());
        frame.lightEstimate = 0.5f;
        HiARPlane plane = new HiARPlane();
        plane.id = 1;
        plane.centerPose = HiARPose.makeTranslation(0.0f, -1.0f, -2.0f);
        frame.planes.add(plane);

        HiARPointClouds cloud = new HiARPointClouds();
        cloud.timestampNs = timestamp;
        cloud.numPoints = mAnchors.size();
        cloud.points = new float[4 * mAnchors.size()];
        int i = 0;
        for (Map.Entry<Integer, HiARPose> anchor : mAnchors.entrySet()) {
            HiARPose pose = anchor.getValue();
            frame.anchors.add(new HiARAnchor(anchor.getKey(), pose));
            cloud.points[i++] = pose.tx;
            cloud.points[i++] = pose.ty;
            cloud.points[i++] = pose.tz;
            cloud.points[i++] = 1.0f;
        }
        if (mListener != null) {
            mListener.onPointCloudAvailable(cloud);
        }
        return frame;
    }

    @Override
    public int addAnchor(HiARPose pose) {
        mAnchors.put(mNextAnchorId, pose);
        return mNextAnchorId++;
    }

    @Override
    public void removeAnchor(int[] anchorIds) {
        for (int id : anchorIds) {
            mAnchors.remove(id);
        }
    }

    @Override
    public HiARCameraIntrinsics getCameraIntrinsics(int cameraId, int rotation) {
        HiARCameraIntrinsics intrinsics = new HiARCameraIntrinsics();
        intrinsics.width = 1280;
        intrinsics.height = 960;
        intrinsics.fx = 1000.0f;
        intrinsics.fy = 1000.0f;
        intrinsics.cx = 640.0f;
        intrinsics.cy = 480.0f;
        return intrinsics;
    }

    @Override
    public boolean isSupported(HiARConfig config) {
        return config.keySet().containsAll(Arrays.asList("lightingMode", "planeFindingMode", "updateMode"));
    }

    @Override
    public void setHiARServiceListener(IHiARServiceListener listener) {
        mListener = listener;
    }

    @Override
    public void setPreviewSurface(Surface surface) {
        mHasSurface = surface != null;
    }

    /**
     * Column-major 4x4 matrix of a pose: where it moves the unit axes, less where it moves the
     * origin, then the origin.
     */
    private static float[] toMatrix(HiARPose pose) {
        float[] points = {0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
        for (int i = 0; i < 4; i++) {
            pose.transformPoint(points, 3 * i, points, 3 * i);
        }
        float[] matrix = new float[16];
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                matrix[4 * column + row] = points[3 * column + 3 + row] - points[row];
            }
            matrix[12 + column] = points[column];
        }
        matrix[15] = 1.0f;
        return matrix;
    }
}
