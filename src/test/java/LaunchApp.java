/*
 * Boots the app the way a device launcher would, lets it run, then reports what the user would
 * see. The web service from WebServiceStub starts first, and its URL goes into
 * SettingsManager.webService before any activity exists, so the app's first requests reach it. The
 * activity is found by resolving a MAIN/LAUNCHER intent for the app's package rather than by
 * naming a class. After about five simulated seconds of idling, printTexts walks the decor view,
 * and the same view is drawn into a bitmap that is saved as a PNG; the server stops last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import background.SettingsManager;
import stub.WebServiceStub;

/**
 * The start command (Robolectric is the app's host here): starts the stand-in web service, starts the launcher
 * activity as Android's launcher does, prints the screen's visible texts and writes target/screenshot.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        WebServiceStub server = WebServiceStub.start();
        // Must come before the activity is built, since its setup may send requests at once.
        SettingsManager.webService = server.url();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first resolved launcher activity; get(0) throws IndexOutOfBoundsException if
        // the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() drives the activity through create, start and resume and lays out its window.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // 100 rounds of 50 ms advance the main looper's clock by 5 s in all; each real 10 ms sleep
        // lets background threads post their results before the next round.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Width and height come from the laid-out decor view at the configured 400dp×800dp, xhdpi;
        // a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is missing.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        // Not reached when an earlier step throws.
        server.stop();
    }

    /**
     * Depth-first, in view-tree order; a view not shown ends the walk of its whole subtree, since
     * isShown also requires every ancestor to be visible.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped so only visible wording is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
