/*
 * Shows a home page in a WebView, loaded from bundled HTML assets in the device's language, and
 * lets a button open the project website in a browser. The website address comes from Global,
 * which picks the staging or live host from Global.debug.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // activate font icons for html template
        Iconify.with(new FontAwesomeModule()).with(new MaterialModule());

        setContentView(R.layout.activity_main);

        // select the correct language of the home screen
        String lang = "en";
        // Only German gets its own page; any other language, such as "fr", keeps the default and
        // loads index.en.html.
        switch (Locale.getDefault().getLanguage()) {
            case "de":
                lang = "de";
                break;
        }
        String path = "file:///android_asset/index."+lang+".html";
        web = findViewById(R.id.webview);
        web.loadUrl(path);
    }

    // show the website when clicking the button
    public void openBrowser(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Global.URL_WEBSITE())));
    }

}
