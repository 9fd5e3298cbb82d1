/*
 * Robolectric tests of the upload screen against a local UploadServer. Before each test, 100000
 * seeded random bytes are written to abc.mp4 in the cache folder, and the screen is started with
 * the key abc. The success test checks that the server stored the same bytes, the progress text
 * reached 100%, the server's submit page was opened and the video was removed. The failure test
 * walks through a wrong path, an unreachable server and a working one, using the reupload button
 * each time. The server URL travels through the videomail.server property, set before each test
 * and cleared after.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    private UploadServer server;
    /**
     * Named after the key abc passed in start, matching the KEY.mp4 name the server stores under.
     */
    private final File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "abc.mp4");
    private final byte[] bytes = new byte[100000];

    @Before
    public void startServer() throws Exception {
        server = new UploadServer(Files.createTempDirectory("uploads").toFile());
        System.setProperty("videomail.server", server.url());
        // Seed 1 gives the same bytes on every run, so a stored file can be compared byte for
        // byte.
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("videomail.server");
    }

    private UploadActivity start() {
        // The screen begins uploading once set up; no tap is needed.
        return Robolectric.buildActivity(UploadActivity.class, new Intent().putExtra("key", "abc")).setup().get();
    }

    // idles the main looper until the upload has ended, for ten seconds at most
    private void waitForResult(UploadActivity activity) throws InterruptedException {
        View reupload = activity.findViewById(R.id.button_reupload);
        // Up to 1000 rounds of 10 ms sleeps. The loop stops when the screen finishes on success or
        // shows the reupload button on failure.
        for (int i = 0; i < 1000 && !activity.isFinishing() && reupload.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers what the last round left behind, such as the final progress text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadSendsTheVideoAndOpensTheSubmitPage() throws Exception {
        UploadActivity activity = start();
        waitForResult(activity);
        assertTrue(activity.isFinishing());
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.folder, "abc.mp4").toPath()));
        assertEquals("Uploading: 100%", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        Intent submit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, submit.getAction());
        assertEquals(server.url() + "/submit", submit.getDataString());
        assertFalse(video.exists());
    }

    @Test
    public void failedUploadOffersAReupload() throws Exception {
        // an unsuccessful answer, then a server that can't be reached, then the server back
        System.setProperty("videomail.server", server.url() + "/elsewhere");
        // The server answers 404 on any path but its upload path, so this base makes the first
        // upload fail.
        UploadActivity activity = start();
        View reupload = activity.findViewById(R.id.button_reupload);
        waitForResult(activity);
        assertEquals(View.VISIBLE, reupload.getVisibility());

        // Starting and stopping a server at once leaves a port with nothing listening, so this
        // retry can't connect.
        UploadServer gone = new UploadServer(server.folder);
        gone.stop();
        System.setProperty("videomail.server", gone.url());
        reupload.performClick();
        // The button hides as soon as the retry begins.
        assertEquals(View.GONE, reupload.getVisibility());
        waitForResult(activity);
        assertEquals(View.VISIBLE, reupload.getVisibility());
        assertFalse(activity.isFinishing());

        // Reupload reads the property again, so pointing it back at the live server lets the third
        // try store the file and finish the screen.
        System.setProperty("videomail.server", server.url());
        reupload.performClick();
        waitForResult(activity);
        assertTrue(activity.isFinishing());
        assertTrue(new File(server.folder, "abc.mp4").exists());
    }
}
