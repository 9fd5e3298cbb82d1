package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Class for controlling the camera.
 */

public class CameraActivity extends AppCompatActivity {
    //region Variable declaration
    private MediaRecorder mediaRecorder = null;

    private Camera camera = null;
    private CameraPreview mPreview;
    private Runnable updateData;

    private Boolean recording = false;
    OrientationEventListener mOrientationListener; // We try to detect rotation changes to calculate correct recording rotation. Update: We write this info into the file
    Orientation orientationCurrent; // Current orientation
    public File outputFile = null; // Where to save the video
    int bitRateSD_Mobile = 600000; // bitrate for SD Video MP4... need also to change recordWidth and recordHeight
    private int videoOrientation = 270; // Orientation of the video
    private int recordWidth = 320; // width of the recorded video
    private int recordHeight = 240;// height of the recorded video
    private int cameraWidth = 640; // width of the camera output
    private int cameraHeight = 480; // height of the camera output
    private int cameraId = 0; // Start with webcam?
    private RelativeLayout cameraPreview; // elements
    private int recordTimer = 0; // for the timer output when recording

    private String key = "test"; // stores the ID read from the URL scheme
    //endregion

    /**
     * Public enum for screen orientation
     */
    public enum Orientation {
        LANDSCAPE_REVERSED,// phone laying with speaker on left
        PORTRAIT_REVERSED,// phone upright but upside down
        LANDSCAPE,// phone laying with speaker on right
        PORTRAIT , // phone in normal position
    }

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // activate font icons
        Iconify.with(new FontAwesomeModule()).with(new MaterialModule());

        setContentView(R.layout.activity_camera);

        // on create read the most important information from the URL Scheme
        Uri data = getIntent().getData();

        if (data != null && data.isHierarchical()) {
            String uri = getIntent().getDataString();
            String[] paths = uri.split("//");
            String[] params = paths[1].split("/");
            // the first element is the ID
            key = params[0];

            Log.d(Global.TAG,"URL Scheme: "+uri);

            Global.debug = false;
            try {
                // if there is something in the second element, activate debugging information
                if(params[1] != null) {
                    Log.d(Global.TAG,params[1]);
                    Global.debug = true;
                    TextView textDebug = findViewById(R.id.textViewDebug);
                    textDebug.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
            }
        }

        // dont turn screen off while recording
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {

        super.onResume();
        setCameraRotation();

        if (camera == null) {
            // if we are not allowed to use the camera, request permissions
            requestPermissions();
            // Hide both the navigation bar and the status bar.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // when the activity is paused, stop listening and stop recording
        mOrientationListener.disable();

        if (recording == true) {
            stop();
            finish();
        }

        // release the camera immediately on pause event
        if (camera != null) {
            mPreview = null;
            camera.release();
            camera = null;
        }
    }

    @Override // after permission request
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 1) {
            Log.d(Global.TAG,"Camera permission: "+grantResults[0]);
            Log.d(Global.TAG,"Audio permission: "+grantResults[1]);
        }

        // if everything is ok with permissions start the webcam
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
            // get camera 0 on device with single camera and the camera facing front on device with more than one camera.
            cameraId = getFrontCameraId();
            Log.d(Global.TAG,"cameraId: "+cameraId );
            // hide the button on a device with only one camera
            if(cameraId == 0) {
                Button camera_switch = findViewById(R.id.camera_switch);
                camera_switch.setVisibility(View.GONE);
            }
            setCameraPreview(cameraId);
        } else {
            finish();
        }

    }

    // Method to search for the first forward facing camera
    int getFrontCameraId() {
        if(android.os.Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP_MR1) {// below Android 5.1
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
            }
        } else {
            CameraManager cManager = (CameraManager) this.getSystemService(CAMERA_SERVICE);
            try {
                for (int i = 0; i < cManager.getCameraIdList().length; i++) {
                    String[] cameraIds = cManager.getCameraIdList();
                    CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraIds[i]);
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) return i;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return 0; // if no front facing camera found, return first camera
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        setCameraRotation();
        super.onConfigurationChanged(newConfig);
    }

    // request permission for camera and audio
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO},
                0);
    }

    /**
     * Set the display preview for cameraId
     * @param cameraId
     */
    private void setCameraPreview(int cameraId) {
        Log.d(Global.TAG,"setCameraPreview init");

        // Open the camera by the according ID
        camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();

        // get the preview size matching the camera ratio, or the biggest one as fallback
        Camera.Size bestPreviewSize = getBestPreviewSize(cameraWidth, cameraHeight, params);
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        // if we have autofocus, we set autofocus to continuous-video
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // set camera parameters
        camera.setParameters(params);
        camera.startPreview();
        camera.setDisplayOrientation(90);
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, camera);

        cameraPreview = findViewById(R.id.camera_preview);
        cameraPreview.removeAllViews();
        cameraPreview.addView(mPreview);
        // assign click to allow for focus
        cameraPreview.setFocusable(true);
        setCameraHeight();
    }

    private Camera.Size getBestPreviewSize(int width, int height,
                                           Camera.Parameters parameters) {
        Camera.Size result = null;
        Camera.Size biggestSize = null; // biggest possible preview as fallback
        Double ratioCamera = Double.valueOf(width)/Double.valueOf(height); // the ratio of the camera is the desired preview ratio

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) { // Iterate through list of supported sizes
            Double ratio = (Double.valueOf(size.width)/Double.valueOf(size.height)); // Get the ration of this preview size
            if(Double.compare(ratio,ratioCamera)==0 && result == null) { // if it matches and is null, we are happy
                result = size;
            } else { // if no preview with same ration is found, we store the biggest in case of possible failure
                int resultArea = (biggestSize == null) ? 0 : biggestSize.width * biggestSize.height;
                int newArea = size.width * size.height;
                if (newArea > resultArea) biggestSize = size;
            }
        }
        if(result ==null) result = biggestSize;
        Log.d(Global.TAG,"Webcam Vorschau best m\u00f6glichst gr\u00f6sse: "+result.width+" "+result.height);
        return (result);
    }

    /**
     * Sets the size of the webcam output. The camera will adapt to the according ratio on its own
     */
    private void setCameraHeight() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Log.d(Global.TAG,"Display width:"+width);
        Log.d(Global.TAG,"Display Height:"+height);

        Double ratio = Double.valueOf(cameraWidth)/Double.valueOf(cameraHeight);
        int newHeight = (int)(ratio * Float.valueOf(width)); // 4:3 Ratio
        cameraPreview.getLayoutParams().height= newHeight;
    }

    /**
     * Handle the rotation of the buttons
     */
    private void setCameraRotation () {

        final Button camera_switch = findViewById(R.id.camera_switch);
        final TextView text_rec = findViewById(R.id.text_rec);

        if (mOrientationListener != null) mOrientationListener.disable(); // turn off the listener this one replaces
        mOrientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {

            public void onOrientationChanged(int orientation) {

                if(recording == false) {
                    if (orientation >= 60 && orientation <= 140) {

                        orientationCurrent = Orientation.LANDSCAPE_REVERSED;
                        videoOrientation = 180;
                        camera_switch.setRotation(270);
                        text_rec.setRotation(90);

                        // set text position
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text_rec.getLayoutParams();
                        params.setMargins(0, 120, 0, 0);
                        text_rec.setLayoutParams(params);

                    } else if (orientation >= 140 && orientation <= 220) {

                        orientationCurrent = Orientation.PORTRAIT_REVERSED;
                        videoOrientation = ((cameraId == 0) ? 270 : 90);
                        camera_switch.setRotation(180);
                        text_rec.setRotation(180);


                    } else if (orientation >= 220 && orientation <= 300) {

                        orientationCurrent = Orientation.LANDSCAPE;
                        videoOrientation = 0;
                        camera_switch.setRotation(90);
                        text_rec.setRotation(90);

                        // set text position
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text_rec.getLayoutParams();
                        params.setMargins(0, 120, 0, 0);
                        text_rec.setLayoutParams(params);

                    } else if (orientation != ORIENTATION_UNKNOWN) {

                        orientationCurrent = Orientation.PORTRAIT;
                        videoOrientation = ((cameraId == 0) ? 90 : 270);
                        camera_switch.setRotation(0);
                        text_rec.setRotation(0);

                        // set text position
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text_rec.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        text_rec.setLayoutParams(params);

                    }
                }
            }

        };

        if (mOrientationListener.canDetectOrientation() == true) {
            Log.d(Global.TAG,"Can detect orientation");
            mOrientationListener.enable();
        } else {
            Log.d(Global.TAG,"Cannot detect orientation");
            mOrientationListener.disable();
        }
    }

    /**
     * onClick event for switching between front and back camera
     */
    public void camera_switch_button(View view) {

        mPreview = null;
        camera.release();
        camera = null;

        if(cameraId == 0) { // switch from the default camera to the front camera
            cameraId = getFrontCameraId(); // select the front facing camera
            setCameraPreview(cameraId);
        } else {
            cameraId = 0; // select default camera
            setCameraPreview(cameraId);
        }
    }

    /**
     * onClick event for start/stop
     */
    public void action(View view){

        final Button b = findViewById(R.id.camera_record);

        // if we are not recording and click button start recording
        if (recording == false) {
            setCameraRotation(); // update rotation for recording to ensure it is correctly applied
            recording = true;

            record();
            if (recording == false) return; // the recorder did not start
            b.setText("{fa-stop 80sp}");
            b.setTextColor(Color.parseColor("#ffffff"));

            Button camera_switch = findViewById(R.id.camera_switch);
            camera_switch.setVisibility(View.GONE);

            final TextView tv = findViewById(R.id.text_rec);
            tv.setVisibility(View.VISIBLE);

            final Handler handler = new Handler();

            updateData = new Runnable() {
                public void run() {

                    final TextView tv = findViewById(R.id.text_rec);

                    if (recording == true) {

                        tv.setText("REC " + convertTime(recordTimer++));
                        handler.postDelayed(updateData, 1000);

                    }
                }
            };
            updateData.run();

        // if we are recording and stop the recording, set button text and set recording variable
        } else {
            recording = false;
            stop();
        }
    }

    /**
     * Stops the recording and hands the file over to UploadActivity
     */
    private void stop() {

        mediaRecorder.stop();
        mediaRecorder.release();
        camera.lock();
        // when the recording is stopped let UploadActivity handle the upload
        Intent upload = new Intent(CameraActivity.this, UploadActivity.class);
        upload.putExtra("key", key);
        startActivity(upload);
        finish();

    }

    /**
     * Start recording with the according phone/camera-type specific settings
     */
    private void record() {

        // create the recorded file
        String recordedPath = getCacheDir().getAbsoluteFile()+"/"+key+".mp4";
        outputFile = new File(recordedPath);
        Log.d(Global.TAG,"Recorded path: "+outputFile.getAbsolutePath());

        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4; // 2
        profile.videoCodec = MediaRecorder.VideoEncoder.H264; // 2
        profile.videoBitRate = 30;
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setProfile(profile);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mediaRecorder.setVideoSize(recordWidth, recordHeight);

        mediaRecorder.setVideoEncodingBitRate(bitRateSD_Mobile);
        mediaRecorder.setMaxFileSize(100000000);
        mediaRecorder.setOrientationHint(videoOrientation);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mediaRecorder.start();
                } catch (Exception ex) {
                    Log.d(Global.TAG,"VideoSend: Fail start:"+ex.toString());
                    // not recording: give the camera back and stay ready to record
                    mediaRecorder.release();
                    camera.lock();
                    recording = false;
                }
            }
        });
    }

    /**
     * counter method, formats seconds as mm:ss or hh:mm:ss
     */
    private String convertTime(int totalSeconds) {
        String timeStr = "";
        int hours, minutes, seconds;

        hours         = totalSeconds / 3600;
        minutes     = (totalSeconds % 3600) / 60;
        seconds     = totalSeconds % 60;

        if (hours > 0) {
            timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeStr = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        return (timeStr);
    }
}
