package dorvoria.tikatoy.com.tikatoyvideomailandroid;

/**
 * Class for storing global variables
 */

public class Global {
    public static boolean debug = false; // change API based on debug/live ENV
    public static String URL_WEBSITE() { return (debug) ? "https://staging.upload-portal.example" : "https://www.upload-portal.example"; }
    public static String URL_UPLOAD() { return server((debug) ? "https://staging.upload-portal.example/api/upload_mobile.php?id=" : "https://www.upload-portal.example/api/upload_mobile.php?id="); }
    public static String URL_SUBMIT() { return server((debug) ? "https://staging.upload-portal.example/submit" : "https://www.upload-portal.example/submit"); }
    // the system property videomail.server, when set, takes the place of the live and the staging upload host
    static String server(String url) {
        String server = System.getProperty("videomail.server");
        return (server == null) ? url : url.replaceFirst("https://[^/]+", server);
    }
    public static String TAG  = "videomailapp"; // tag for logging
}
