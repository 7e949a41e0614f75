/*
 * Robolectric tests for how the service proxy resolves intents and checks UV arguments, how poses
 * compose and invert, and whether frames and configs survive a parcel round trip. Only the first
 * test changes shared state: it registers services in the application's shadow package manager.
 * The pose test reuses one array whose three slots each take the previous step's result.
 */
package com.huawei.hiarservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.FloatBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HiARServiceProxyTest {
    /**
     * The rotation built from (0, 0, sqrt(1/2), sqrt(1/2)) is a unit quaternion that turns x onto
     * y, which is what the first pose check relies on.
     */
    private static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);

    @Test
    public void explicitIntentOnlyForExactlyOneMatchingService() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("test.ACTION").setPackage("test.service");
        // No service is registered yet, so resolution finds nothing and gives null.
        assertNull(HiARServiceProxy.createExplicitFromImplicitIntent(context, intent));

        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Services are registered one at a time under the same package and action, so the first
        // pass sees one match and the second sees two.
        for (String name : Arrays.asList("test.service.One", "test.service.Two")) {
            ComponentName component = new ComponentName("test.service", name);
            packageManager.addServiceIfNotPresent(component);
            packageManager.addIntentFilterForService(component, new IntentFilter("test.ACTION"));
            // The same implicit intent is resolved after each registration, so only the number of
            // matching services differs between passes.
            Intent explicit = HiARServiceProxy.createExplicitFromImplicitIntent(context, intent);
            if (name.endsWith("One")) {
                assertEquals(component, explicit.getComponent());
                assertEquals("test.ACTION", explicit.getAction());
            } else {
                // With two matches, null comes back rather than either component.
                assertNull(explicit);
            }
        }
    }

    @Test
    public void uvTransformRejectsOddInputAndShortOutput() {
        // The proxy is built with null as its first argument; these calls are expected to fail on
        // their arguments alone.
        HiARServiceProxy proxy = new HiARServiceProxy(null, RuntimeEnvironment.getApplication());
        // Three floats cannot form whole (u, v) pairs, so an odd input length is refused.
        assertThrows(IllegalArgumentException.class,
                () -> proxy.transformDisplayUvCoordinates(FloatBuffer.allocate(3), FloatBuffer.allocate(4)));
        // Four floats are two pairs, and an output with room for only two floats is too short for
        // them.
        assertThrows(IllegalArgumentException.class,
                () -> proxy.transformDisplayUvCoordinates(FloatBuffer.allocate(4), FloatBuffer.allocate(2)));
    }

    @Test
    public void poseComposeInverseAndTransformPoint() {
        HiARPose rotateZ90 = HiARPose.makeRotation(0.0f, 0.0f, SQRT_ONE_HALF, SQRT_ONE_HALF);
        // compose applies rotateZ90 first and the translation after, so the pose maps (x, y, z) to
        // (1 - y, 2 + x, 3 + z).
        HiARPose pose = HiARPose.makeTranslation(1.0f, 2.0f, 3.0f).compose(rotateZ90);
        // Three slots of three floats each: the input point, the transformed point, and the point
        // mapped back by the inverse.
        float[] points = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // Rotated first: x goes to y, then translated.
        pose.transformPoint(points, 0, points, 3);
        assertArrayEquals(new float[]{1.0f, 3.0f, 3.0f}, Arrays.copyOfRange(points, 3, 6), 1e-6f);
        // this * that moves a point by that first: (1, 0, 0) is rotated to (0, 1, 0).
        HiARPose rotatedTranslation = rotateZ90.compose(HiARPose.makeTranslation(1.0f, 0.0f, 0.0f));
        assertArrayEquals(new float[]{0.0f, 1.0f, 0.0f},
                new float[]{rotatedTranslation.tx, rotatedTranslation.ty, rotatedTranslation.tz}, 1e-6f);
        // The inverse removes the translation and then the rotation: (1, 3, 3) less (1, 2, 3) is
        // (0, 1, 0), and turning that back by -90 degrees gives (1, 0, 0).
        pose.inverse().transformPoint(points, 3, points, 6);
        assertArrayEquals(new float[]{1.0f, 0.0f, 0.0f}, Arrays.copyOfRange(points, 6, 9), 1e-6f);
    }

    @Test
    public void frameAndConfigSurviveAParcel() {
        HiARFrame frame = new HiARFrame();
        // Each field below gets a non-default value so the checks after the round trip cannot pass
        // on defaults alone.
        frame.timestamp = 42L;
        frame.viewGeometryChanged = true;
        frame.displayPose = HiARPose.makeTranslation(1.0f, 2.0f, 3.0f);
        frame.displayPose.statusCode = 1;
        frame.lightEstimate = 0.25f;
        frame.pointCloud.numPoints = 1;
        // One point is stored as four floats.
        frame.pointCloud.points = new float[]{1.0f, 2.0f, 3.0f, 0.5f};
        HiARPlane plane = new HiARPlane();
        plane.id = 7;
        frame.planes.add(plane);
        frame.anchors.add(new HiARAnchor(9, HiARPose.makeTranslation(0.0f, 0.0f, -1.0f)));
        frame.viewMatrix[12] = -1.0f;
        Parcel parcel = Parcel.obtain();
        frame.writeToParcel(parcel, 0);
        // Reading must start where writing began, so the position is rewound before
        // createFromParcel.
        parcel.setDataPosition(0);
        HiARFrame read = HiARFrame.CREATOR.createFromParcel(parcel);

        // Reading is expected to give frmOp a binder, though the test sets nothing for it.
        assertNotNull(read.frmOp.asBinder());
        assertEquals(42L, read.timestamp);
        assertEquals(true, read.viewGeometryChanged);
        assertEquals(2.0f, read.displayPose.ty, 0.0f);
        assertEquals(1, read.displayPose.statusCode);
        assertEquals(0.25f, read.lightEstimate, 0.0f);
        assertArrayEquals(frame.pointCloud.points, read.pointCloud.points, 0.0f);
        assertEquals(7, read.planes.get(0).id);
        assertEquals(9, read.anchors.get(0).id);
        assertEquals(-1.0f, read.anchors.get(0).pose.tz, 0.0f);
        assertArrayEquals(frame.viewMatrix, read.viewMatrix, 0.0f);

        HiARConfig config = new HiARConfig();
        config.putInt("updateMode", 1);
        config.putDouble("displayWidth", 1080.0);
        // The parcel is reused: rewinding to 0 makes the config overwrite the frame's bytes from
        // the start.
        parcel.setDataPosition(0);
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HiARConfig readConfig = HiARConfig.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after both reads and must not be touched after this.
        parcel.recycle();
        // The key-set check covers both keys, the double one included; only the int value is
        // compared directly.
        assertEquals(config.keySet(), readConfig.keySet());
        assertEquals(1, readConfig.getInt("updateMode"));
    }
}
