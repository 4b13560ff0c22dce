/*
 * Builds mailto intents for three kinds of mail: content feedback, technical support and a request
 * to add a glossary word. All three go through sendMail, which hands the intent to whatever mail
 * app the system picks. The support mail appends the device name and the installed version name to
 * the body.
 */
package background;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinovik.brinovik.R;

import tools.Helpers;

/**
 * EmailManager opens the mail composer addressed to the publisher.
 */
public class EmailManager {
    private static final String CONTENT_FEEDBACK_ADDRESS = "editorial@meridian-insight.example";
    private static final String TECHNICAL_SUPPORT_ADDRESS = "support@meridian-insight.example";

    public static void showContentFeedback(Activity activity) {
        sendMail(activity, CONTENT_FEEDBACK_ADDRESS, activity.getString(R.string.app_name) + " - Content feedback", "");
    }

    /**
     * The support mail names the device and the app version.
     */
    public static void showTechnicalSupport(Activity activity) {
        // Stays empty when the package lookup fails, so the mail still goes out with a blank
        // version line.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The body starts with two line breaks, leaving room above the device and version lines
        // for the user's own text.
        sendMail(activity, TECHNICAL_SUPPORT_ADDRESS, activity.getString(R.string.app_name) + " - Technical support",
                "\n\nDevice: " + Helpers.getDeviceName() + "\nApp version: " + version + "\n");
    }

    /**
     * Asks the editors to add a word that the glossary search did not find.
     */
    public static void showGlossaryRequest(Activity activity, String word) {
        // The word appears twice, in the subject and in the body, exactly as passed in.
        sendMail(activity, CONTENT_FEEDBACK_ADDRESS, activity.getString(R.string.app_name) + " - Glossary: please add \"" + word + "\"",
                "Please add the following word to the glossary: " + word);
    }

    private static void sendMail(Activity activity, String address, String subject, String body) {
        // ACTION_SENDTO with a mailto URI narrows the handlers to mail apps; subject and body
        // arrive as the standard extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }
}
