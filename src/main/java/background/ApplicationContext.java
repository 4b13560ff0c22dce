/*
 * Keeps the running Application in a static field set during onCreate, so code with no Context of
 * its own (settings, data sources, push registration) can reach one, and keeps whichever activity
 * was last passed to setCurrentActivity.
 */
package background;

import android.app.Activity;
import android.app.Application;

/**
 * The application object: gives the app-wide context and remembers the activity in the foreground.
 */
public class ApplicationContext extends Application {
    private static ApplicationContext instance = null;
    private Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationContext getContext() {
        // Null until onCreate has run.
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
