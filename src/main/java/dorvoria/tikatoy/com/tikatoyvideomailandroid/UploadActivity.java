package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class for uploading
 */
public class UploadActivity extends AppCompatActivity {

    // variables
    private String key = "";
    private String recorded = "";
    private OkHttpClient client = null;
    private File data = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the ID
        key = getIntent().getExtras().getString("key"); // get key from calling activity
        // Define the recorded file
        recorded = getCacheDir().getAbsolutePath()+"/"+key+".mp4";
        data = new File(recorded);

        setContentView(R.layout.activity_upload);
        // initialize the client ...
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.readTimeout(0, TimeUnit.SECONDS); // infinite upload timeout
        b.writeTimeout(0, TimeUnit.SECONDS);
        client = b.build();

        // upload the file
        upload();
    }

    // upload a file and check the response
    private void upload() {

        // the reupload button, shown again when the upload fails
        final Button b = findViewById(R.id.button_reupload);
        String url = Global.URL_UPLOAD() + key;
        Log.d(Global.TAG,"URL Upload "+url);
        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(MediaType.parse("video/mp4"),data,progressListener))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Global.TAG,"HTTP Status Code: "+e);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // on failure show the button again
                        b.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close(); // only the status is read
                if (!response.isSuccessful()) {
                    // could not confirm grant uploaded, show reupload button
                    Log.d(Global.TAG,"HTTP Status Code: "+response.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            b.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // hopefully successful, Submit the uploaded video
                    Intent submit = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.URL_SUBMIT()));
                    startActivity(submit);
                    // delete the recorded file from the cache after we are done uploading
                    File file = new File(recorded);
                    file.delete();
                    finish();
                }
            }
        });
    }

    // reupload button
    public void reupload(View v) {
        Button b = findViewById(R.id.button_reupload);
        b.setVisibility(View.GONE);
        upload();
    }

    // listen periodically to report the status of the upload
    private ProgressListener progressListener = new ProgressListener() {
        public void update(long bytesWritten, long contentLength, boolean done) {
            long progressPercentage = 100 * bytesWritten / contentLength;
            final int percent = (int)Math.round(Math.ceil(progressPercentage));
            Log.d(Global.TAG,""+bytesWritten+" from "+contentLength+" ("+percent+")");

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    TextView tv = findViewById(R.id.progressText);
                    if(percent <= 100) {
                        tv.setText("Uploading: " + percent + "%");
                    }
                }

            });
        }
    };
}
