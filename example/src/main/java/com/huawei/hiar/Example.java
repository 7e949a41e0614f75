/*
 * Drives the Unity-facing session end to end under Robolectric against the stub AR service and
 * prints what each call returns. The steps run in order: install and bind, configure, resume, set
 * display geometry, update a few times, read matrices and UVs, add and remove an anchor, look up
 * class hashes, then pause and stop. The stub must be installed before the session binds, and the
 * main looper must run before the service is first used.
 */
package com.huawei.hiar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.huawei.hiar.exceptions.ARSessionPausedException;
import com.huawei.hiarservice.HiARPose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubs.ARServiceStub;

/**
 * Does the engine's part under Robolectric, in the engine's order, and prints what each call
 * gives. The AR service is the stand-in from stubs/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // The stub is installed first so the session's bind has a registered service to resolve.
        ARServiceStub.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ARSession4Unity session = new ARSession4Unity(activity);
        // Robolectric delivers bind callbacks through the main looper, so idling it lets the
        // connection arrive before the service is used.
        shadowOf(Looper.getMainLooper()).idle();

        ARConfig4Unity config = ARConfig4Unity.createDefaultConfig();
        // Lighting mode 7 is given so the printout shows which value the config keeps instead, as
        // the message notes.
        config.setLightingMode(7);
        config.setPlaneFindingMode(1);
        config.setUpdateMode(1);
        System.out.println("config (lighting 7 falls back): lighting " + config.getLightingMode()
                + ", plane finding " + config.getPlaneFindingMode() + ", update " + config.getUpdateMode());
        System.out.println("isSupported before the first update: " + session.isSupported(config));

        session.resume(config);
        System.out.println("camera texture name: " + session.getCameraTextureName());
        session.setDisplayGeometry(1080, 1920);
        ARFrame4Unity frame = null;
        // After each update the main looper is idled, so any work the session posts there runs
        // before the next update.
        for (int i = 0; i < 3; i++) {
            frame = session.update4Unity();
            print(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("isSupported after the first update: " + session.isSupported(config));
        System.out.println("projection matrix: " + Arrays.toString(session.getProjectionMatrix(0.1f, 100f)));
        System.out.println("view matrix: " + Arrays.toString(frame.getViewMatrix()));
        // Eight floats make four (u, v) pairs, the corners of the unit square, so the input length
        // is even.
        System.out.println("display UVs: "
                + Arrays.toString(frame.transformDisplayUvCoords(new float[]{0, 0, 0, 1, 1, 0, 1, 1})));

        ARAnchor anchor = session.addAnchor(new ARPose(HiARPose.makeTranslation(0.5f, 0.0f, -1.0f)));
        System.out.println("added anchor " + anchor.mHiARAnchor.id);
        // The updates after adding and after removing each print the frame's anchor ids, so the
        // effect of each change shows.
        print(session.update4Unity());
        session.removeAnchors(Collections.singletonList(anchor));
        System.out.println("removed anchor " + anchor.mHiARAnchor.id);
        print(session.update4Unity());

        System.out.println("class hash of ARSession: "
                + GetClassHashCodeHelper.getClassHashCode("com.huawei.hiar.ARSession"));
        // A name with no class behind it shows what the helper returns when lookup fails.
        System.out.println("class hash of an unknown name: " + GetClassHashCodeHelper.getClassHashCode("no.Such"));

        session.pause();
        // If update refuses the paused session, the catch prints the exception's simple name
        // instead of failing the run.
        try {
            session.update4Unity();
        } catch (ARSessionPausedException e) {
            System.out.println("update after pause: " + e.getClass().getSimpleName());
        }
        session.stop();
        System.out.print("update after stop: ");
        // There is no catch here: update after stop is expected to return a frame, which is
        // printed.
        print(session.update4Unity());
    }

    private static void print(ARFrame frame) {
        HiARPose pose = frame.mDisplayPose.mHiARPose;
        // Each id gets a leading space, so a frame with no anchors ends in just "anchors".
        StringBuilder anchors = new StringBuilder();
        for (ARAnchor anchor : frame.mUpdatedAnchors) {
            anchors.append(" ").append(anchor.mHiARAnchor.id);
        }
        System.out.println("frame at " + frame.mTimestamp + " ns: " + frame.mTrackingState
                + ", pose (" + pose.tx + ", " + pose.ty + ", " + pose.tz + ")"
                + ", light " + frame.mLightEstimate.mPixelIntensity
                + ", geometry changed " + frame.mViewGeometryChanged
                + ", points " + frame.mPointCloud.mHiARPointClouds.numPoints
                + ", planes " + frame.mUpdatedPlanes.size() + ", anchors" + anchors);
    }
}
