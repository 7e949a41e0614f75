/*
 * Drives the Unity-facing session classes through the engine's calls and checks what the service
 * set up in setUp returns. Most tests begin with start(), which follows the order update4Unity
 * needs. The connection and texture tests show the exceptions thrown when a step is missing.
 * Expected matrices and UV pairs come from the camera intrinsics and the crop that fits the view's
 * aspect into the camera's.
 */
package com.huawei.hiar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.display.DisplayManagerGlobal;
import android.iawareperf.UniPerf;
import android.os.Looper;
import android.view.Surface;

import com.huawei.hiar.exceptions.ARSessionPausedException;
import com.huawei.hiar.exceptions.ARTextureNotSetException;
import com.huawei.hiarservice.HiARConfig;
import com.huawei.hiarservice.HiARPose;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ARServiceStub;

/**
 * The engine's uses, through ARSession4Unity, ARConfig4Unity and ARFrame4Unity as it calls them, on
 * the stand-in AR service. Its camera is 1280x960 with fx = fy = 1000 and a centred principal point.
 */
@RunWith(RobolectricTestRunner.class)
public class ARSession4UnityTest {
    /**
     * A 1080x1920 view on the camera's 1.28 / 0.96 field of view keeps 0.5625 / (4 / 3) of the width.
     */
    private static final float TALL_CROP = 0.421875f;
    /**
     * Full-image corners as (u, v) pairs (0,0), (0,1), (1,0), (1,1), so both crop and rotation
     * show in the output.
     */
    private static final float[] QUAD = {0, 0, 0, 1, 1, 0, 1, 1};

    private ARServiceStub service;
    private Activity activity;
    private ARSession4Unity session;
    private ARConfig4Unity config;

    @Before
    public void setUp() {
        service = ARServiceStub.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = new ARSession4Unity(activity);
        // The bound connection arrives on the main looper, so without this idle update4Unity
        // throws ARSessionPausedException.
        idle();
        config = ARConfig4Unity.createDefaultConfig();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * update4Unity needs a resumed session and a camera texture before it returns a frame.
     */
    private ARFrame4Unity start() {
        session.resume(config);
        session.getCameraTextureName();
        session.setDisplayGeometry(1080, 1920);
        return session.update4Unity();
    }

    @Test
    public void configModesCrossAsOrdinalsAndFallBack() {
        // Defaults 1, 1, 0 are AMBIENT_INTENSITY, HORIZONTAL and BLOCKING as ordinals.
        assertEquals(Arrays.asList(1, 1, 0),
                Arrays.asList(config.getLightingMode(), config.getPlaneFindingMode(), config.getUpdateMode()));
        config.setLightingMode(0);
        config.setPlaneFindingMode(0);
        config.setUpdateMode(1);
        assertEquals(Arrays.asList(0, 0, 1),
                Arrays.asList(config.getLightingMode(), config.getPlaneFindingMode(), config.getUpdateMode()));
        // Out-of-range 2, -1 and 2 leave each mode at its default, not at the 0, 0, 1 set just
        // before.
        config.setLightingMode(2);
        config.setPlaneFindingMode(-1);
        config.setUpdateMode(2);
        assertEquals(Arrays.asList(1, 1, 0),
                Arrays.asList(config.getLightingMode(), config.getPlaneFindingMode(), config.getUpdateMode()));
        // The test expects two log lines under this tag for the three rejected values.
        assertEquals(2, ShadowLog.getLogsForTag("ARConfig4Unity").size());
    }

    @Test
    public void sessionConnectsWhenTheBoundServiceArrives() {
        ARSession4Unity unconnected = new ARSession4Unity(activity);
        unconnected.resume(config);
        unconnected.getCameraTextureName();
        // Before the looper delivers the connection, the session counts as paused even after
        // resume and the texture call.
        assertThrows(ARSessionPausedException.class, unconnected::update4Unity);
        idle();
        assertEquals(ARTrackable.TrackingState.TRACKING, unconnected.update4Unity().mTrackingState);
    }

    @Test
    public void isSupportedOnceTheTextureIsConnected() {
        session.resume(config);
        session.getCameraTextureName();
        // isSupported answers false until a first update4Unity, then true for the same config.
        assertFalse(session.isSupported(config));
        session.update4Unity();
        assertTrue(session.isSupported(config));
    }

    @Test
    public void resumeConfigGoesToTheServiceAndPerfEventsAreSentOnce() {
        List<?> displayListeners = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners");
        // Listeners are counted so the test can check that resume adds one and pause removes it.
        int otherListeners = displayListeners.size();
        UniPerf.getInstance().lastEvent = null;
        config.setUpdateMode(1);
        start();
        assertEquals(UniPerf.UNIPERF_EVENT_ON, UniPerf.getInstance().lastEvent[0]);
        UniPerf.getInstance().lastEvent = null;
        // A second resume sends no perf event and adds no second listener.
        session.resume(config);
        assertNull(UniPerf.getInstance().lastEvent);
        assertEquals(otherListeners + 1, displayListeners.size());

        HiARConfig sent = new HiARConfig();
        // getConfig fills the out parameter with what the service holds: display size keys next to
        // the modes, and updateMode 1 as set.
        service.getConfig(sent);
        assertTrue(sent.keySet().containsAll(Arrays.asList("displayWidth", "displayHeight", "lightingMode")));
        assertEquals(1, sent.getInt("updateMode"));

        session.pause();
        assertEquals(otherListeners, displayListeners.size());
        assertEquals(UniPerf.UNIPERF_EVENT_OFF, UniPerf.getInstance().lastEvent[0]);
        UniPerf.getInstance().lastEvent = null;
        // A second pause sends no OFF event.
        session.pause();
        assertNull(UniPerf.getInstance().lastEvent);
    }

    @Test
    public void cameraTextureIsMadeAndHandedToTheSession() {
        session.resume(config);
        assertThrows(ARTextureNotSetException.class, session::update4Unity);
        int name = session.getCameraTextureName();
        assertNotEquals(0, name);
        // Each call makes a new texture, so two calls return different names.
        assertNotEquals(name, session.getCameraTextureName());
        assertEquals(ARTrackable.TrackingState.TRACKING, session.update4Unity().mTrackingState);
    }

    @Test
    public void displayGeometryIsReportedOnceAndRerunOnRotation() {
        assertTrue(start().mViewGeometryChanged);
        // The proxy's own update reports the change only on the first frame after
        // setDisplayGeometry.
        assertFalse(session.mHiARSession.update().viewGeometryChanged);
        // The session reports a change on every frame until setDisplayGeometry is called again.
        assertFalse(session.isDisplayRotationChangedCalled.get());
        ARFrame4Unity frame = session.update4Unity();
        assertTrue(frame.mViewGeometryChanged);
        // At rotation 0, u and v swap and one axis keeps its middle 0.421875. (0,0) becomes (0,
        // 0.7109375) and (1,1) becomes (1, 0.2890625), since (1 - 0.421875) / 2 = 0.2890625.
        assertArrayEquals(new float[]{0, 1 - (1 - TALL_CROP) / 2, 1, 1 - (1 - TALL_CROP) / 2,
                0, (1 - TALL_CROP) / 2, 1, (1 - TALL_CROP) / 2}, frame.transformDisplayUvCoords(QUAD), 1e-6f);

        // Idling lets the display listener pass the new rotation on. The same frame object then
        // returns the new mapping, so the mapping is read at call time.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle();
        assertTrue(session.mHiARSession.update().viewGeometryChanged);
        // Rotation 1 is the camera's own orientation: only the crop is left.
        assertArrayEquals(new float[]{(1 - TALL_CROP) / 2, 0, (1 - TALL_CROP) / 2, 1,
                1 - (1 - TALL_CROP) / 2, 0, 1 - (1 - TALL_CROP) / 2, 1}, frame.transformDisplayUvCoords(QUAD), 1e-6f);
        session.setDisplayGeometry(1080, 1920);
        assertTrue(session.isDisplayRotationChangedCalled.get());
    }

    @Test
    public void updateReturnsTheServiceFrame() {
        ARFrame4Unity frame = start();
        // The first frame has timestamp 0, tracks, and has a display pose tx of 0.01, light 0.5,
        // one plane and no points.
        assertEquals(0L, frame.mTimestamp);
        assertEquals(ARTrackable.TrackingState.TRACKING, frame.mTrackingState);
        assertEquals(0.01f, frame.mDisplayPose.mHiARPose.tx, 1e-6f);
        assertTrue(frame.mLightEstimate.mValid);
        assertEquals(0.5f, frame.mLightEstimate.mPixelIntensity, 0.0f);
        assertEquals(1, frame.mUpdatedPlanes.size());
        assertEquals(0, frame.mPointCloud.mHiARPointClouds.numPoints);
        // Index 12 of a column-major matrix is x translation; -0.01 against a pose tx of 0.01 is
        // the pose's inverse.
        assertEquals(-0.01f, frame.mViewMatrix[12], 1e-6f);
        ARFrame4Unity next = session.update4Unity();
        assertNotSame(frame, next);
        // Planes are matched by id, so one ARPlane object appears in both frames while tx moves
        // from 0.01 to 0.02.
        assertSame(frame.mUpdatedPlanes.get(0), next.mUpdatedPlanes.get(0));
        assertEquals(0.02f, next.mDisplayPose.mHiARPose.tx, 1e-6f);
    }

    @Test
    public void projectionMatrixFromIntrinsicsAndCrop() {
        // Before start the matrix comes back all zeros.
        float[] before = session.getProjectionMatrix(0.1f, 100f).clone();
        assertArrayEquals(new float[16], before, 0.0f);
        start();
        // 2 fx / width and 2 fy / height, the tall view's width cropped; then the frustum's depth terms.
        float[] expected = {1.5625f / TALL_CROP, 0, 0, 0, 0, 2000f / 960f, 0, 0,
                0, 0, -100.1f / 99.9f, -1, 0, 0, -20f / 99.9f, 0};
        // The x scale is 1.5625 / 0.421875, about 3.704. The z terms are -(far + near) / (far -
        // near) and -2 * far * near / (far - near) = -20 / 99.9 for near 0.1, far 100.
        assertArrayEquals(expected, session.getProjectionMatrix(0.1f, 100f), 1e-5f);

        // A wide view keeps the width and crops the height to 4 / 3 of 9 / 16.
        session.setDisplayGeometry(1920, 1080);
        expected[0] = 1.5625f;
        // 2000 / 960 / 0.75 is about 2.778.
        expected[5] = 2000f / 960f / 0.75f;
        assertArrayEquals(expected, session.getProjectionMatrix(0.1f, 100f), 1e-5f);
    }

    @Test
    public void viewMatrixIsANewCopy() {
        ARFrame4Unity frame = start();
        // Each call returns a new array, so writing index 12 leaves the frame's value at -0.01.
        float[] view = frame.getViewMatrix();
        assertArrayEquals(frame.mViewMatrix, view, 0.0f);
        view[12] = 5.0f;
        assertNotSame(view, frame.getViewMatrix());
        assertEquals(-0.01f, frame.getViewMatrix()[12], 1e-6f);
    }

    @Test
    public void anchorsAppearInFramesUntilRemoved() {
        start();
        // The anchor made at (0.5, 0, -1) is registered at once, so later frames list this very
        // object.
        ARAnchor anchor = session.addAnchor(new ARPose(HiARPose.makeTranslation(0.5f, 0.0f, -1.0f)));
        ARFrame4Unity frame = session.update4Unity();
        assertEquals(Collections.singletonList(anchor), frame.mUpdatedAnchors);
        // The test expects the point cloud's first x to equal the anchor's 0.5.
        assertEquals(0.5f, frame.mPointCloud.mHiARPointClouds.points[0], 0.0f);
        assertSame(anchor, session.update4Unity().mUpdatedAnchors.get(0));
        session.removeAnchors(Collections.singletonList(anchor));
        assertTrue(session.update4Unity().mUpdatedAnchors.isEmpty());
    }

    @Test
    public void pauseResetsTheLastFrameAndStopUnbinds() {
        start();
        session.pause();
        // pause puts an invalid frame of the Unity subclass in mLastFrame, with identity pose and
        // invalid light.
        assertTrue(session.mLastFrame instanceof ARFrame4Unity);
        assertSame(ARPose.IDENTITY, session.mLastFrame.mDisplayPose);
        assertFalse(session.mLastFrame.mLightEstimate.mValid);
        assertThrows(ARSessionPausedException.class, session::update4Unity);

        session.stop();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // After stop, update4Unity returns a STOPPED frame instead of throwing.
        assertEquals(ARTrackable.TrackingState.STOPPED, session.update4Unity().mTrackingState);
    }

    @Test
    public void classHashOfALoadedClassOrZero() {
        // Returns Class.hashCode of a class loadable by name, and 0 for an unknown name.
        assertEquals(ARSession.class.hashCode(), GetClassHashCodeHelper.getClassHashCode("com.huawei.hiar.ARSession"));
        assertEquals(0, GetClassHashCodeHelper.getClassHashCode("com.huawei.hiar.NoSuchClass"));
    }
}
