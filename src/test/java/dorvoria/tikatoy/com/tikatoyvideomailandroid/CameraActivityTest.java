package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.Recorder.class)
public class CameraActivityTest {

    // Robolectric's recorder, keeping the orientation hint too, and failing as a phone's does
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Points at the recorder whose orientation hint was set last; the tests read it right
         * after tapping record.
         */
        static Recorder last;
        /**
         * A test sets this to make prepare fail; live() puts it back to false after each test.
         */
        static boolean storageFull;
        /**
         * Degrees passed to setOrientationHint, read by the rotation test through hint().
         */
        int hint;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
            last = this;
        }

        @Implementation
        protected void prepare() {
            // Throws the checked IOException from a method with no throws clause, by way of raise,
            // so super.prepare is never reached and the recorder stays unprepared.
            if (storageFull) Recorder.<RuntimeException>raise(new IOException("no space left"));
            super.prepare();
        }

        // throws the recorder's checked IOException through the shadow's signature
        @SuppressWarnings("unchecked")
        static <E extends Exception> void raise(Exception e) throws E {
            // Erasure means the cast checks nothing at run time, so the IOException itself leaves
            // the method; the caller picks RuntimeException for E so no throws clause is needed.
            throw (E) e;
        }

        @Implementation
        protected void start() {
            // Starting fails unless prepare succeeded, which is the case after storageFull made
            // prepare throw.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Stopping fails unless the recorder is recording, and also once the camera given to
            // the recorder has been released, so the activity has to stop the recorder before
            // releasing the camera.
            if (getState() != STATE_RECORDING || shadowOf(getCamera()).isReleased()) throw new IllegalStateException("not recording");
            super.stop();
        }
    }

    /**
     * Controller of the screen opened last, kept so a test can drive its lifecycle, as with pause.
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void device() {
        // Gives every test the same two cameras, camcorder profile and accelerometer before it
        // opens the screen.
        Start.device();
    }

    @After
    public void live() {
        // Global.debug and storageFull are static, so they are reset here, or one test's state
        // would reach the next.
        Global.debug = false;
        Recorder.storageFull = false;
    }

    // opens the screen from a link and answers its permission request
    private CameraActivity open(String link, boolean grant) {
        // setup runs the screen through create, start and resume before the permission request is
        // answered.
        controller = Robolectric.buildActivity(CameraActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Start.answerPermissions(controller.get(), grant);
        return controller.get();
    }

    private void tap(CameraActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void linkGivesTheKeyAndTurnsOnDebug() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("videomail://abc123/debug"));
        // The link has to resolve through the manifest to CameraActivity. Its host abc123 becomes
        // the output file name and the key extra of the upload screen.
        assertEquals(CameraActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        CameraActivity activity = open("videomail://abc123/debug", true);
        assertTrue(Global.debug);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewDebug).getVisibility());
        // The first tap starts a recording and the second stops it and starts the upload screen.
        tap(activity, R.id.camera_record);
        tap(activity, R.id.camera_record);
        assertEquals(activity.getCacheDir() + "/abc123.mp4", Recorder.last.getOutputPath());
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("abc123", upload.getStringExtra("key"));

        // The same key without /debug turns debug off again.
        activity = open("videomail://abc123", true);
        assertFalse(Global.debug);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewDebug).getVisibility());
    }

    @Test
    public void grantedPermissionShowsTheFrontCamera() {
        CameraActivity activity = open("videomail://abc", true);
        // Camera 1 is the front camera set up by Start.device, so the front camera is the one
        // opened first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_switch).getVisibility());

        // a phone whose only camera faces back
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
        // With camera 1 removed from the CameraManager, the screen opens the back camera 0 and
        // hides the switch button.
        activity = open("videomail://abc", true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_switch).getVisibility());

        // A denied permission finishes the screen.
        assertTrue(open("videomail://abc", false).isFinishing());
    }

    @Test
    public void switchTogglesTheCamera() {
        CameraActivity activity = open("videomail://abc", true);
        ViewGroup preview = activity.findViewById(R.id.camera_preview);
        View front = preview.getChildAt(0);
        // Each tap opens the other camera and replaces the preview view, leaving exactly one
        // child.
        tap(activity, R.id.camera_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, preview.getChildCount());
        assertNotSame(front, preview.getChildAt(0));
        tap(activity, R.id.camera_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void recordCountsAndStopsWhenLeavingTheScreen() {
        CameraActivity activity = open("videomail://abc", true);
        tap(activity, R.id.camera_record);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.last.getState());
        // the icon that Iconify shows for {fa-stop 80sp}
        assertEquals(String.valueOf(FontAwesomeIcons.fa_stop.character()), ((TextView) activity.findViewById(R.id.camera_record)).getText().toString());
        // While recording, the switch is hidden and the counter starts at 00:00; one second of
        // main looper time moves it to 00:01.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_switch).getVisibility());
        TextView rec = activity.findViewById(R.id.text_rec);
        assertEquals(View.VISIBLE, rec.getVisibility());
        assertEquals("REC 00:00", rec.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("REC 00:01", rec.getText().toString());

        // Pausing during a recording releases the recorder, starts the upload with the key and
        // finishes the screen.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
        assertEquals("abc", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
        assertTrue(activity.isFinishing());
        // no orientation listener is left on
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    @Test
    public void aRecordingThatCannotStartLeavesTheScreenReadyToRecord() {
        CameraActivity activity = open("videomail://abc", true);
        // prepare now throws, so the tap can't start a recording and the screen must stay ready to
        // record.
        Recorder.storageFull = true;
        tap(activity, R.id.camera_record);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_switch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_rec).getVisibility());
        // With storage still full this tap fails too, so pause finds no recording and leaves the
        // screen open.
        tap(activity, R.id.camera_record);
        controller.pause();
        assertFalse(activity.isFinishing()); // no upload of a recording that never started
    }

    // the hint of the recording started after the phone turned to the reading
    private int hint(CameraActivity activity, int reading) {
        // Feeds a raw sensor reading in degrees to the listener before starting the recording.
        activity.mOrientationListener.onOrientationChanged(reading);
        tap(activity, R.id.camera_record);
        return Recorder.last.hint;
    }

    @Test
    public void recordingFollowsTheRotation() {
        CameraActivity activity = open("videomail://abc", true);
        View cameraSwitch = activity.findViewById(R.id.camera_switch);
        View rec = activity.findViewById(R.id.text_rec);
        // A reading of 90 turns the switch to 270 and the REC text to 90. A reading of 270 turns
        // the switch to 90 while the REC text stays at 90. A reading of 180 turns both to 180.
        activity.mOrientationListener.onOrientationChanged(90);
        assertEquals(270, cameraSwitch.getRotation(), 0);
        assertEquals(90, rec.getRotation(), 0);
        activity.mOrientationListener.onOrientationChanged(270);
        assertEquals(90, cameraSwitch.getRotation(), 0);
        assertEquals(90, rec.getRotation(), 0);
        activity.mOrientationListener.onOrientationChanged(180);
        assertEquals(180, cameraSwitch.getRotation(), 0);
        assertEquals(180, rec.getRotation(), 0);
        // On the front camera, reading 0 gives hint 270, and starting the recording turns both
        // views back to 0.
        assertEquals(270, hint(activity, 0)); // front camera
        assertEquals(0, cameraSwitch.getRotation(), 0);
        assertEquals(0, rec.getRotation(), 0);
        // while recording the readings change nothing
        activity.mOrientationListener.onOrientationChanged(90);
        assertEquals(0, rec.getRotation(), 0);

        // A fresh screen switched to the back camera gives hint 90 at reading 0. Fresh screens on
        // the front camera give 180 at reading 90 and 0 at reading 270.
        activity = open("videomail://abc", true);
        tap(activity, R.id.camera_switch);
        assertEquals(90, hint(activity, 0)); // back camera
        assertEquals(180, hint(open("videomail://abc", true), 90));
        assertEquals(0, hint(open("videomail://abc", true), 270));
    }
}
