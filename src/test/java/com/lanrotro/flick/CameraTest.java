/*
 * Robolectric tests of the FlickNativeCamera bridge, driven through FlickHost as the page would
 * drive it. Each test sets camera permission and fake cameras on the shadow CameraManager,
 * launches MainActivity, and calls start, flip, capture or getState by name. Results are read from
 * getState's JSON or from the event scripts the app evaluates. The camera side answers from its
 * own thread, so the tests either poll with short sleeps or step that thread's looper by hand.
 */
package com.lanrotro.flick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void withoutPermissionOrCameraThePageIsTold() throws Exception {
        MainActivity activity = FlickHost.launch();
        // With no CAMERA grant and no cameras, start must end in the permission state, and "user"
        // is the default facing.
        FlickHost.call(activity, "FlickNativeCamera", "start");
        FlickHost.awaitEvaluated("'flick-native-camera',{detail:{\"state\":\"permission\",\"facing\":\"user\"");
        JSONObject state = new JSONObject((String) FlickHost.call(activity, "FlickNativeCamera", "getState"));
        assertEquals(false, state.getBoolean("permission"));
        assertEquals("user", state.getString("facing"));
        // A capture before any preview is ready is answered with a failure event, not an
        // exception.
        FlickHost.call(activity, "FlickNativeCamera", "capture");
        FlickHost.awaitEvaluated("'flick-native-capture',{detail:{\"ok\":false,\"detail\":\"Camera is not ready yet\"}}");
    }

    @Test
    public void frontCameraPreviewBecomesReadyAndFlipFallsBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // There is only one camera, a front one with id "1", so the flip below has no back camera
        // to go to.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, the internal JPEG format */, new Size(1920, 1080)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", front);

        MainActivity activity = FlickHost.launch();
        // Child 0 of the root is the camera TextureView; it gets a real SurfaceTexture, reported
        // available at 1080 by 2340 as the view system would.
        TextureView texture = (TextureView) FlickHost.root(activity).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        FlickHost.call(activity, "FlickNativeCamera", "start");
        // Runs up to 200 rounds of 10 ms, about two seconds, feeding one preview frame per round,
        // and stops once any evaluated script contains "ready".
        for (int i = 0; i < 200 && !FlickHost.evaluated("\"ready\""); i++) {
            texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surface); // a preview frame
            Thread.sleep(10);
        }
        // The loose check above could match any script; this one pins the ready event itself,
        // still on the user side.
        FlickHost.awaitEvaluated("'flick-native-camera',{detail:{\"state\":\"ready\",\"facing\":\"user\"");
        assertEquals(true, new JSONObject((String) FlickHost.call(activity, "FlickNativeCamera", "getState")).getBoolean("ready"));


        // With no back camera, a flip falls back to the front one and says so.
        FlickHost.call(activity, "FlickNativeCamera", "flip");
        // Starting at environment makes the loop call getState at least once; it polls for about
        // two seconds until facing reads user again.
        String facing = "environment";
        for (int i = 0; i < 200 && !"user".equals(facing); i++) {
            Thread.sleep(10);
            facing = new JSONObject((String) FlickHost.call(activity, "FlickNativeCamera", "getState")).getString("facing");
        }
        assertEquals("user", facing);
    }

    @Test
    public void flipWhileTheOpenIsPendingOpensTheOtherSide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // The two camera ids are "0" (front) and "1" (back), taken from the LENS_FACING constants.
        // Only the back camera has a flash, so flashAvailable shows which camera the app is
        // opening.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(manager).addCamera(String.valueOf(facing), camera);
        }
        MainActivity activity = FlickHost.launch();
        FlickHost.call(activity, "FlickNativeCamera", "start"); // no surface yet: only the camera thread starts
        Looper cameraLooper = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("flick-camera".equals(looper.getThread().getName())) cameraLooper = looper;
        }
        // A paused looper queues work instead of running it. Each runOneTask then steps one task,
        // so the flip lands between the open request and its answer.
        shadowOf(cameraLooper).pause();
        TextureView texture = (TextureView) FlickHost.root(activity).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        shadowOf(cameraLooper).runOneTask(); // asks for the front camera
        FlickHost.call(activity, "FlickNativeCamera", "flip");
        shadowOf(cameraLooper).runOneTask(); // the front camera answers after the flip
        // The front camera is not kept: the back one, with its flash, is being opened.
        assertEquals(true, new JSONObject((String) FlickHost.call(activity, "FlickNativeCamera", "getState")).getBoolean("flashAvailable"));
    }
}
