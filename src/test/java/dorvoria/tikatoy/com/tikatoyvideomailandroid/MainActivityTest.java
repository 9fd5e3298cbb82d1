/*
 * Robolectric tests of the home screen. They check that its WebView loads an index page from the
 * app's assets, chosen by the default locale's language, and that the website button sends a view
 * intent for Global.URL_WEBSITE(). The locale test changes the JVM default locale, so the starting
 * locale is kept in a field and restored after each test.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Builds a new activity on each call, so it picks its page under the locale set just before.
     * Opening the asset throws if that page isn't there.
     */
    private String page() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // the page ships in the app's assets
        RuntimeEnvironment.getApplication().getAssets().open(url.replace("file:///android_asset/", "")).close();
        return url;
    }

    @Test
    public void homeScreenShowsThePageInTheDeviceLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // English gives index.en.html and Locale.GERMANY gives index.de.html.
        assertEquals("file:///android_asset/index.en.html", page());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("file:///android_asset/index.de.html", page());
    }

    @Test
    public void websiteButtonOpensTheWebsite() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button_website).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Global.URL_WEBSITE(), intent.getDataString());
    }
}
