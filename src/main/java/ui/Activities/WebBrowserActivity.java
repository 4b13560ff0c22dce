package ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import background.ApplicationContext;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import network.utilities.NetworkUtilities;

/**
 * In-app browser for the "url" extra, with back, forward, refresh, close and open-externally
 * controls.
 */
public class WebBrowserActivity extends Activity {

    View view = null;

    WebView webView = null;
    String url = null;

    ProgressBar activityView = null;

    @Override
    protected void onStart() {
        super.onStart();

        // Start a new session with Flurry
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop the session with Flurry
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplicationContext.getContext().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Clears the shared current activity only while it still points here, so an activity
        // resumed after this one keeps its entry.
        if (ApplicationContext.getContext().getCurrentActivity() != null && ApplicationContext.getContext().getCurrentActivity().equals(this)) {
            ApplicationContext.getContext().setCurrentActivity(null);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (ApplicationContext.getContext().getCurrentActivity() != null && ApplicationContext.getContext().getCurrentActivity().equals(this)) {
            ApplicationContext.getContext().setCurrentActivity(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide application title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set content view
        setContentView(R.layout.activity_web_browser);

        // Update view
        view = getWindow().getDecorView().findViewById(android.R.id.content);

        // Get web view from layout
        webView = (WebView) view.findViewById(R.id.Browser_WebView);

        // Set default values
        url = "";

        // Get passed parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url", "");
        }

        // Add protocol
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        activityView = (ProgressBar) view.findViewById(R.id.Browser_Activity);

        // Setup client
        webView.setWebViewClient(new WebViewClient() {
            // Runs for every page load in this WebView, not only the first one.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Start the progress spinner
                activityView.setVisibility(View.VISIBLE);
            }

            // History buttons are re-evaluated after each finished load, which also covers link
            // clicks inside the page.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Finish the progress spinner
                activityView.setVisibility(View.GONE);

                // Evaluate buttons status
                evaluateButtons();
            }
        });

        // Load URL
        webView.loadUrl(url);

        // Get previous button from layout
        Button buttonBack = (Button) view.findViewById(R.id.Browser_Button_Previous);
        // Disabled until the first finished page reports some history.
        buttonBack.setEnabled(false);
        // Setup listener to go back the web site
        buttonBack.setOnClickListener(new View.OnClickListener() {
            // Does nothing when isNetworkAvailableAlert() returns false.
            @Override
            public void onClick(View v) {
                // If internet connection is available
                if (NetworkUtilities.isNetworkAvailableAlert()) {
                    // Can go back?
                    if (webView.canGoBack()) {
                        // Go back
                        webView.goBack();
                    }

                    // Evaluate buttons status
                    evaluateButtons();
                }
            }
        });

        // Get next button from layout
        Button buttonNext = (Button) view.findViewById(R.id.Browser_Button_Next);
        // Disabled until the first finished page reports forward history.
        buttonNext.setEnabled(false);
        // Setup listener to go next in the web site
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If internet connection is available
                if (NetworkUtilities.isNetworkAvailableAlert()) {
                    // Can go forward?
                    if (webView.canGoForward()) {
                        // Go forward
                        webView.goForward();
                    }

                    // Evaluate buttons status
                    evaluateButtons();
                }
            }
        });

        // Get refresh button from layout
        Button buttonRefresh = (Button) view.findViewById(R.id.Browser_Button_Refresh);
        // Setup listener to refresh the web site
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If internet connection is available
                if (NetworkUtilities.isNetworkAvailableAlert()) {
                    // Refresh
                    webView.reload();
                }
            }
        });

        // Get close button from layout
        Button buttonClose = (Button) view.findViewById(R.id.Browser_Button_Close);
        // Setup listener to close the webview
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close view
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        });

        // Get open in button from layout
        Button buttonOpenIn = (Button) view.findViewById(R.id.Browser_Button_OpenIn);
        // Setup listener to open in a separated browser
        buttonOpenIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If internet connection is available
                if (NetworkUtilities.isNetworkAvailableAlert()) {
                    // Open in browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Opens the initial URL, not the page currently shown in the WebView.
                    startActivity(browserIntent);
                }
            }
        });
    }

    /**
     * Enables Previous and Next from the WebView's current back and forward history.
     */
    private void evaluateButtons() {
        // Get previous button from layout
        Button buttonBack = (Button) view.findViewById(R.id.Browser_Button_Previous);
        buttonBack.setEnabled(webView.canGoBack());

        // Get next button from layout
        Button buttonNext = (Button) view.findViewById(R.id.Browser_Button_Next);
        buttonNext.setEnabled(webView.canGoForward());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        // If back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If there is previous web page
            if (webView.canGoBack()) {
                // Go back
                webView.goBack();

                // Evaluate buttons status
                evaluateButtons();
            } else {
                // Close view
                finish();
                // Same slide-down exit animation as the close button.
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        } else {
            // If different key pressed, pass the event through the superclass
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

}
