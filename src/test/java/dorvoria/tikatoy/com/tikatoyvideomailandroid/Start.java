/*
 * Boots the app under Robolectric against a local UploadServer whose URL goes into the
 * videomail.server property. It opens the launcher screen or a given link, answers the permission
 * request and plays the taps from the taps property, printing each screen along the way. follow is
 * the loop: it lets the main looper and the upload run until the screen finishes or its rounds run
 * out, prints the visible views and the server's stored files, and opens the next screen the app
 * started in its own package. device and answerPermissions are static so the camera tests can
 * reuse the same hardware and permission answer.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import uploadserver.UploadServer;

/**
 * Runs the app here the way a phone does; not a test, and not in the default test run:
 * mvn -q test -Dtest=Start [-Dlink=videomail://KEY[/debug]] [-Dtaps=ID,ID,...] [-Dlang=de] [-Dgrant=no]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private UploadServer server;

    @Test
    public void start() throws Exception {
        // Each run stores uploads in a new temporary folder, and the property is set before any
        // screen opens.
        server = new UploadServer(Files.createTempDirectory("uploads").toFile());
        System.setProperty("videomail.server", server.url());
        device();
        if (System.getProperty("lang") != null) {
            // lang is a language code such as de, which becomes the default locale the screens
            // see.
            Locale.setDefault(new Locale(System.getProperty("lang")));
        }
        // the launcher, or a tapped link, resolved through the manifest
        String link = System.getProperty("link");
        Intent intent = (link == null)
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager checks that the manifest routes the intent to an
        // activity. The class found is set on the intent so open can build it.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Activity activity = open(intent.setClassName(info.packageName, info.name));
        // taps is a comma list of view id names looked up as id resources. Empty entries, from an
        // unset property or doubled commas, are skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                System.out.println("-- tap " + tap);
                activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                // A tap may start another screen, which follow opens and returns.
                activity = follow(activity);
            }
        }
        server.stop();
    }

    // the phone's hardware: a back camera 0, a front camera 1, a camcorder profile and an accelerometer
    static void device() {
        // The accelerometer gives the screen's orientation listener a sensor to register with.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Both the old Camera API and CameraManager get the same pair, so the app sees the same
        // cameras whichever API it asks.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = (id == 0) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                    (id == 0) ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
        }
        // Only camera 0 gets a QUALITY_HIGH camcorder profile.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
    }

    // answers the activity's permission request as the user would
    static void answerPermissions(Activity activity, boolean grant) {
        // Null when the activity asked for no permission, and then nothing is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            // Every requested permission gets the same answer.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // On grant, the application is marked as holding the permissions before the
                // callback runs, so checks the app makes afterwards pass.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private Activity open(Intent intent) throws Exception {
        // The activity class is loaded by name so any screen of the app can be built, and setup
        // runs it to resumed.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Only grant=no denies; any other value, or none, grants.
        answerPermissions(activity, !"no".equals(System.getProperty("grant")));
        return follow(activity);
    }

    // lets the main looper and the upload run, then shows the screen and follows what the app starts
    private Activity follow(Activity activity) throws Exception {
        // While a camera screen has an output file and hasn't finished, the text frames is
        // appended to it, so the file later uploaded isn't empty.
        if (activity instanceof CameraActivity && ((CameraActivity) activity).outputFile != null && !activity.isFinishing()) {
            // Robolectric's recorder writes no frames: the camera's part
            Files.write(((CameraActivity) activity).outputFile.toPath(), "frames".getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        // Up to 200 rounds, each advancing the looper clock 10 ms and sleeping 10 ms of real time
        // so work off the main thread can go on. The loop ends early once the screen finishes.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        print(activity.getWindow().getDecorView());
        System.out.println("stored by the upload server: " + Arrays.toString(server.folder.list()));
        Intent next;
        // Started intents are taken in order. The first one aimed at this app's package is opened
        // and followed in turn, while the others, such as the website link, are only printed.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return open(next);
            }
            System.out.println("intent sent outside the app: " + next.getAction() + " " + next.getDataString());
        }
        return activity;
    }

    private void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are named by their class.
        String name = (view.getId() > 0) ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        // TextView and WebView are checked before ViewGroup because WebView is a ViewGroup as
        // well. A text view prints its text and a web view its last loaded URL, and neither is
        // descended into.
        if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
