package ui.Activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import background.ApplicationContext;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import libraries.TouchImageView;

import ui.Dialogs.CustomDialog;

public class ImageGalleryActivity extends Activity {

    /**
     * Content root found after setContentView; the image view, spinner and close button are all
     * looked up through it.
     */
    private View view = null;

    private TouchImageView imageview;

    private String url = null;
    private String urlHD = null;

    /**
     * Spinner shown in onCreate and hidden by whichever loading callback ends the request.
     */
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

        // Registers this screen so code going through ApplicationContext can reach the activity
        // now in front.
        ApplicationContext.getContext().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Clears the registration only if it still points here, because another activity may
        // already have resumed and registered itself; clearing unconditionally would drop that
        // one.
        if (ApplicationContext.getContext().getCurrentActivity() != null && ApplicationContext.getContext().getCurrentActivity().equals(this)) {
            ApplicationContext.getContext().setCurrentActivity(null);
        }

        super.onPause();
    }

    /**
     * Cancels the pending display task on the image view first, so a late load result does not
     * touch this finishing activity's views.
     */
    @Override
    protected void onDestroy() {
        
        // Cancel image loading
        ImageLoader.getInstance().cancelDisplayTask(imageview);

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
        setContentView(R.layout.activity_image_gallery);

        // Update view
        view = getWindow().getDecorView().findViewById(android.R.id.content);

        // Get image view from layout
        imageview = (TouchImageView) view.findViewById(R.id.imageview);

        // Get activity monitor
        activityView = (ProgressBar) view.findViewById(R.id.Browser_Activity);
        // Made visible before the load starts, so the user sees progress even if the first
        // callback is slow.
        activityView.setVisibility(View.VISIBLE);
                
        // Set default values
        url = "";

        // Get passed parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url", "");
        }
        
        // Add protocol
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Addresses without a scheme get plain http; https addresses are kept as given.
            url = "http://" + url;
        }
        
        // Get HD URL
        urlHD = url.replace(".png", "_hd.png");
        
        // Load HD image in background
        ImageLoader.getInstance().displayImage(urlHD, imageview, new ImageLoadingListener() {            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            
            // Resets the zoom to 1.0 so the newly loaded bitmap is shown at its base scale.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Zoom out the image
                imageview.setZoom(1.0F);
                
                // Stop the activity spinner
                activityView.setVisibility(View.GONE);
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Stop the activity spinner
                activityView.setVisibility(View.GONE);
                
                // Dismiss this dialog
                finish();
                // Must follow finish(): the underlying screen stays put while this one slides out
                // downward.
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
            
            // On failure, shows the shared unexpected-error dialog before closing, so the user
            // learns why the screen vanished.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Stop the activity spinner
                activityView.setVisibility(View.GONE);
                
                // Show error message
                CustomDialog.getInstance().showUnexpectedError();
                                
                // Dismiss this dialog
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        });

        // Get close button from layout
        Button buttonClose = (Button) view.findViewById(R.id.Gallery_Button_Close);
        // Setup listener to close the gallery
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close this dialog
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        });        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Close this dialog
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            // Consuming the back key stops the default handling, which would close the activity
            // without the slide-down animation.
            return true;
        }

        // Every other key goes to the default handling.
        return super.onKeyUp(keyCode, event);
    }

}
