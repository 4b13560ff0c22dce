package ui.Fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import background.SettingsManager;

import com.flurry.android.FlurryAgent;
import com.brinovik.brinovik.R;

import java.util.HashMap;
import java.util.Map;

import network.utilities.NetworkUtilities;

import tools.Enumerators.AppType;
import tools.Enumerators.AppViewMode;
import tools.Session.SessionManager;

import ui.Activities.BaseActivity;

/**
 *
 * MenuFragment class. This class manages the menu fragment
 *
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

    /* The fragment layout */
    private View view;

    /**
     *
     * This method inflates and configures the menu layout
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Inflate the view */
        view = inflater.inflate(R.layout.fragment_menu, container, false);

        // The font file must be present in assets, otherwise createFromAsset throws and the menu
        // is never created. It is loaded again on every onCreateView.
        Typeface apexNewBook = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");

        /* Latest */
        LinearLayout layoutLatest = (LinearLayout) view.findViewById(R.id.menu_latest);
        layoutLatest.setOnClickListener(this);
        // Each view registered with this listener must carry an AppViewMode tag, because onClick
        // casts the tag to choose both the highlight and the screen to push.
        layoutLatest.setTag(AppViewMode.AppViewModeLatest);

        TextView textViewLatest = (TextView) view.findViewById(R.id.menu_latest_text);
        textViewLatest.setTypeface(apexNewBook);

        TextView textViewLatestNotification = (TextView) view.findViewById(R.id.menu_latest_notification_text);
        textViewLatestNotification.setTypeface(apexNewBook);

        /* Update the notification bubble with the current number of news */
        updateNotificationBubble();

        /* My Filters */
        Button buttonMyFilters = (Button) view.findViewById(R.id.Button_MyFilters);
        buttonMyFilters.setOnClickListener(this);
        // The tag set here decides which screen the tap opens and which entry highlightMenu marks.
        buttonMyFilters.setTag(AppViewMode.AppViewModeMyFilters);
        buttonMyFilters.setTypeface(apexNewBook);

        /* Library */
        Button buttonLibrary = (Button) view.findViewById(R.id.Button_Library);

        /* If the app is in GMT mode, just hide the library */
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT) {

            // In GMT mode the Library button gets no listener and no tag, so it can never be
            // clicked. highlightMenu still styles it while it is hidden.
            buttonLibrary.setVisibility(View.GONE);

        } else {

            buttonLibrary.setOnClickListener(this);
            buttonLibrary.setTag(AppViewMode.AppViewModeLibrary);
            buttonLibrary.setTypeface(apexNewBook);
        }

        /* Search */
        Button buttonSearch = (Button) view.findViewById(R.id.Button_Search);
        buttonSearch.setOnClickListener(this);
        buttonSearch.setTag(AppViewMode.AppViewModeSearch);
        buttonSearch.setTypeface(apexNewBook);

        /* Favourite */
        Button buttonFavourite = (Button) view.findViewById(R.id.Button_Favourite);
        buttonFavourite.setOnClickListener(this);
        buttonFavourite.setTag(AppViewMode.AppViewModeFavourite);
        buttonFavourite.setTypeface(apexNewBook);

        /* History */
        Button buttonHistory = (Button) view.findViewById(R.id.Button_History);
        buttonHistory.setOnClickListener(this);
        buttonHistory.setTag(AppViewMode.AppViewModeHistory);
        buttonHistory.setTypeface(apexNewBook);

        /* Glossary */
        Button buttonGlossary = (Button) view.findViewById(R.id.Button_Glossary);
        buttonGlossary.setOnClickListener(this);
        buttonGlossary.setTag(AppViewMode.AppViewModeGlossary);
        buttonGlossary.setTypeface(apexNewBook);

        /* About Us */
        Button buttonAbout = (Button) view.findViewById(R.id.Button_AboutUs);
        buttonAbout.setOnClickListener(this);
        buttonAbout.setTag(AppViewMode.AppViewModeAbout);
        buttonAbout.setTypeface(apexNewBook);

        /* Login */
        Button buttonLogin = (Button) view.findViewById(R.id.Button_Login);
        buttonLogin.setOnClickListener(this);
        buttonLogin.setTag(AppViewMode.AppViewModeLogin);
        buttonLogin.setTypeface(apexNewBook);

        /* Account */
        Button buttonAccount = (Button) view.findViewById(R.id.Button_Account);
        buttonAccount.setOnClickListener(this);
        buttonAccount.setTag(AppViewMode.AppViewModeAccount);
        buttonAccount.setTypeface(apexNewBook);

        /* Configure the menut according to the login status */
        refreshMenu();

        /* Highlight the correct menu entry */
        highlightMenu(AppViewMode.AppViewModeLatest);

        //Hide the logo image if the list is not long enough
        view.post(new Runnable() {
            // This runs after the view has been laid out, because getWidth and getHeight return 0
            // until the first layout pass. The sliding menu width and the logo test both depend on
            // these measured sizes.
            @Override
            public void run() {

                /* Get the layout */
                LinearLayout menuLatest = (LinearLayout) view.findViewById(R.id.menu_latest);
                // The width of the Latest row is used as the width of the whole side menu, both
                // for the sliding menu and for centring the logo.
                int sidemenu_width = menuLatest.getWidth();
                BaseActivity.getInstance().setSlidingMenuWidth(sidemenu_width);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                // This height comes from the default display, not from the menu container, so the
                // test measures against the whole display.
                BaseActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screen_height = displaymetrics.heightPixels;

                /* Get the logo image view at the bottom */
                ImageView imageView = (ImageView) view.findViewById(R.id.menu_logo);

                /* Calculate if the image fits in the screen */
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // The fit test assumes ten menu rows, each as tall as the Latest row, stacked
                // above the logo. For example, a 1920 px display with 150 px rows, a 200 px logo
                // and a 40 px bottom margin gives 1920 - (1500 + 200 + 40) = 180, so the logo
                // stays. With 180 px rows the result is -120 and the logo is hidden.
                int marginOfImage = screen_height - ((menuLatest.getHeight() * 10) + imageView.getHeight() + layoutParams.bottomMargin);

                /* If the logo image doesn't fit in the screen, hide it */
                if (marginOfImage < 0) {

                    /* Hide the logo */
                    imageView.setVisibility(View.GONE);

                } else {

                    // The left margin centres the logo inside the menu width. For example, a 300
                    // px menu and a 200 px logo give a margin of 50. Integer division drops the
                    // odd pixel, and a logo wider than the menu gives a negative margin.
                    layoutParams.leftMargin = (sidemenu_width - imageView.getWidth()) / 2;

                    /* Center the logo horizontally */
                    imageView.setLayoutParams(layoutParams);
                }
            }
        });

        /* Return the layout */
        return view;
    }

    /**
     *
     * This method updates the notification bubble with the current number of news
     *
     */
    public void updateNotificationBubble() {

        // The update is posted to the UI thread so this public method can be called from any
        // thread. The null check covers calls made before onCreateView has inflated the layout.
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    /* Get the application badge */
                    int badge = SettingsManager.getInstance().getBadge();

                    /* Get the text and update it */
                    TextView textViewNotification = (TextView) view.findViewById(R.id.menu_latest_notification_text);
                    // The count text is set even when the badge is zero or negative. It is not
                    // seen then because the bubble has no height.
                    textViewNotification.setText(Integer.valueOf(badge).toString());

                    /* Get the notification conterner */
                    RelativeLayout layoutNotification = (RelativeLayout) view.findViewById(R.id.menu_latest_notification_bubble);

                    /* If the badge is zero, we hide the content */
                    if (badge <= 0) {

                        // When there is no badge, the bubble is collapsed by setting its height to
                        // 0 instead of changing its visibility. The else branch must restore the
                        // height. The cast requires the bubble's parent to be a LinearLayout.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutNotification.getLayoutParams();
                        layoutParams.height = 0;
                        layoutNotification.setLayoutParams(layoutParams);

                    } else {

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutNotification.getLayoutParams();
                        // The visible height is read from a dimension resource in pixels, so it
                        // scales with screen density.
                        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.MenuNotificationBubbleHeight);
                        layoutNotification.setLayoutParams(layoutParams);

                    }
                }
            }
        });
    }

    /**
     *
     * This method handles the touch on a menu entry
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        /* Get the tag */
        AppViewMode appViewMode = (AppViewMode) view.getTag();

        /* First of all, highlight the menu */
        highlightMenu(appViewMode);

        /* Check if it's a login instance */
        if (appViewMode == AppViewMode.AppViewModeLogin) {

            /* If there is internet connection */
            if (NetworkUtilities.isNetworkAvailableAlert()) {

                /* Create the flurry params */
                Map<String, String> flurryParams = new HashMap<String, String>();
                // The logged-in state is sent as the string "true" or "false".
                flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));

                /* Send an event tracking success */
                FlurryAgent.logEvent("Touched Menu Login", flurryParams);

                /* Show the login dialog */
                SessionManager.getInstance().showLoginDialog();

            }
        } else {

            /* Create the flurry params */
            Map<String, String> flurryParams = new HashMap<String, String>();
            // Every mode other than Login pushes a new fragment, including modes with no matching
            // event below. Such modes are only not logged.
            flurryParams.put("LoggedIn", Boolean.toString(SettingsManager.getInstance().getLogged()));

                /* Send an event tracking success depending on the viewmode */
            if (appViewMode == AppViewMode.AppViewModeAbout) {

                FlurryAgent.logEvent("Touched Menu About", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeAccount) {

                FlurryAgent.logEvent("Touched Menu Account", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeFavourite) {

                FlurryAgent.logEvent("Touched Menu Favourite", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeGlossary) {

                FlurryAgent.logEvent("Touched Menu Glossary", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeHistory) {

                FlurryAgent.logEvent("Touched Menu History", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeLatest) {

                FlurryAgent.logEvent("Touched Menu Latest", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeLibrary) {

                FlurryAgent.logEvent("Touched Menu Library", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeMyFilters) {

                FlurryAgent.logEvent("Touched Menu MyFilters", flurryParams);

            } else if (appViewMode == AppViewMode.AppViewModeSearch) {

                FlurryAgent.logEvent("Touched Menu Search", flurryParams);

            }

            /* Push a new screen to the current activity */
            BaseActivity.getInstance().pushFragment(appViewMode, null, null, true, true);
        }
    }

    /**
     *
     * This method shows the serach menu
     *
     */
    public void showSearchView() {

        // This goes through onClick, so it highlights Search, logs the Search event and pushes the
        // Search screen like a real tap. It needs the layout to have been inflated.
        Button buttonSearch = (Button) view.findViewById(R.id.Button_Search);
        onClick(buttonSearch);
    }

    /**
     *
     * This method configures the menu according to the login status
     *
     */
    public void refreshMenu() {

        /* Get the different elements */
        Button buttonLogin = (Button) view.findViewById(R.id.Button_Login);
        // Favourite and Account are shown only to a logged-in user, and Login only to a logged-out
        // one. Call this again whenever the login state changes, because the visibility is not
        // updated by itself.
        Button buttonFavourite = (Button) view.findViewById(R.id.Button_Favourite);
        Button buttonAccount = (Button) view.findViewById(R.id.Button_Account);

        /* Check if there is a logged user */
        if (SettingsManager.getInstance().getLogged()) {

            /* Hide the login button */
            buttonLogin.setVisibility(View.GONE);

            /* Show the account and favourites buttons */
            buttonFavourite.setVisibility(View.VISIBLE);
            // Favourite and Account are only reachable through these buttons when a user is logged
            // in.
            buttonAccount.setVisibility(View.VISIBLE);

        } else {

            /* Show the login button */
            buttonLogin.setVisibility(View.VISIBLE);

            /* Hide the account and favourites buttons */
            buttonFavourite.setVisibility(View.GONE);
            buttonAccount.setVisibility(View.GONE);
        }
    }

    /**
     * This method updates the menu relativly to the highlihted optuon
     *
     * @param viewMode
     */
    public void highlightMenu(AppViewMode viewMode) {

        /* If it is not the login instance, then highligh the correct menu option */
        if (viewMode != AppViewMode.AppViewModeLogin) {

            /* Colors */
            int colorNormal = getResources().getColor(R.color.MenuTextNormal);
            // highlightMenu does nothing for Login, so a tap on Login keeps the previous entry
            // highlighted. Every other mode resets all entries and then highlights at most one. A
            // mode that matches no entry leaves every entry in its normal state.
            int colorHighlighted = getResources().getColor(R.color.MenuTextHighlighted);

            // Backgrounds are kept as resource IDs because they go to setBackgroundResource. Text
            // colours are resolved to colour values because setTextColor needs the actual colour.
            int backgroundNormal = R.color.MenuBackgroundNormal;
            int backgroundHighlighted = R.color.MenuBackgroundHighlighted;

            LinearLayout layoutLatest = (LinearLayout) view.findViewById(R.id.menu_latest);
            TextView textViewLatest = (TextView) view.findViewById(R.id.menu_latest_text);
            ImageView imageViewLatest = (ImageView) view.findViewById(R.id.menu_latest_imageview);
            TextView textViewLatestNotification = (TextView) view.findViewById(R.id.menu_latest_notification_text);
            RelativeLayout layoutLatestNotification = (RelativeLayout) view.findViewById(R.id.menu_latest_notification_bubble);

            // The bubble's text colour is the opposite of the row's. When Latest is highlighted,
            // the bubble text uses the normal colour on the pressed bubble, and the other way
            // round otherwise.
            if (viewMode == AppViewMode.AppViewModeLatest) {

                /* Set the new text color */
                textViewLatest.setTextColor(colorHighlighted);

                /* Restore the color of the notification */
                textViewLatestNotification.setTextColor(colorNormal);
                layoutLatestNotification.setBackgroundResource(R.drawable.menu_bubble_pressed);

                /* Set the new background */
                layoutLatest.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                imageViewLatest.setImageResource(R.drawable.menu_icon_latest_pressed);

            } else {

                /* Restore the color of the news text */
                textViewLatest.setTextColor(colorNormal);

                /* Update the notification bubble */
                textViewLatestNotification.setTextColor(colorHighlighted);
                layoutLatestNotification.setBackgroundResource(R.drawable.menu_bubble_normal);

                /* Restore the background color */
                layoutLatest.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                imageViewLatest.setImageResource(R.drawable.menu_icon_latest_normal);
            }

            Button buttonMyFilters = (Button) view.findViewById(R.id.Button_MyFilters);

            // My Filters also stays highlighted while a filtered list is shown, so both modes map
            // to this one entry.
            if ((viewMode == AppViewMode.AppViewModeMyFilters) || (viewMode == AppViewMode.AppViewModeFilteredList)) {

                /* Set the new text color */
                buttonMyFilters.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonMyFilters.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonMyFilters.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_myfilters_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonMyFilters.setTextColor(colorNormal);

                /* Restore background color */
                buttonMyFilters.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonMyFilters.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_myfilters_normal, 0, 0, 0);

            }

            Button buttonLibrary = (Button) view.findViewById(R.id.Button_Library);

            if (viewMode == AppViewMode.AppViewModeLibrary) {

                /* Set the new text color */
                buttonLibrary.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonLibrary.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonLibrary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_library_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonLibrary.setTextColor(colorNormal);

                /* Restore background color */
                buttonLibrary.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonLibrary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_library_normal, 0, 0, 0);

            }

            Button buttonSearch = (Button) view.findViewById(R.id.Button_Search);

            if (viewMode == AppViewMode.AppViewModeSearch) {

                /* Set the new text color */
                buttonSearch.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonSearch.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_search_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonSearch.setTextColor(colorNormal);

                /* Restore background color */
                buttonSearch.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_search_normal, 0, 0, 0);

            }

            Button buttonFavourite = (Button) view.findViewById(R.id.Button_Favourite);

            if (viewMode == AppViewMode.AppViewModeFavourite) {

                /* Set the new text color */
                buttonFavourite.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonFavourite.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonFavourite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favourite_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonFavourite.setTextColor(colorNormal);

                /* Restore background color */
                buttonFavourite.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonFavourite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_favourite_normal, 0, 0, 0);

            }

            Button buttonHistory = (Button) view.findViewById(R.id.Button_History);

            if (viewMode == AppViewMode.AppViewModeHistory) {

                /* Set the new text color */
                buttonHistory.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonHistory.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonHistory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_history_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonHistory.setTextColor(colorNormal);

                /* Restore background color */
                buttonHistory.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonHistory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_history_normal, 0, 0, 0);

            }

            Button buttonGlossary = (Button) view.findViewById(R.id.Button_Glossary);

            if (viewMode == AppViewMode.AppViewModeGlossary) {

                /* Set the new text color */
                buttonGlossary.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonGlossary.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonGlossary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_glossary_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonGlossary.setTextColor(colorNormal);

                /* Restore background color */
                buttonGlossary.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonGlossary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_glossary_normal, 0, 0, 0);

            }

            Button buttonAbout = (Button) view.findViewById(R.id.Button_AboutUs);

            if (viewMode == AppViewMode.AppViewModeAbout) {

                /* Set the new text color */
                buttonAbout.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonAbout.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonAbout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_about_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonAbout.setTextColor(colorNormal);

                /* Restore background color */
                buttonAbout.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonAbout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_about_normal, 0, 0, 0);

            }

            // Login is always drawn in its normal state, because selecting it opens a dialog and
            // never becomes the current screen.
            Button buttonLogin = (Button) view.findViewById(R.id.Button_Login);

            /* No action needs to be carried since login opens the login dialog */
            /* Set the new text color */
            buttonLogin.setTextColor(colorNormal);

            /* Set the new background color */
            buttonLogin.setBackgroundResource(backgroundNormal);

            /* Set the new image */
            buttonLogin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_login_normal, 0, 0, 0);

            Button buttonAccount = (Button) view.findViewById(R.id.Button_Account);

            if (viewMode == AppViewMode.AppViewModeAccount) {

                /* Set the new text color */
                buttonAccount.setTextColor(colorHighlighted);

                /* Set the new background color */
                buttonAccount.setBackgroundResource(backgroundHighlighted);

                /* Set the new image */
                buttonAccount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_account_pressed, 0, 0, 0);

            } else {

                /* Restore the color */
                buttonAccount.setTextColor(colorNormal);

                /* Restore background color */
                buttonAccount.setBackgroundResource(backgroundNormal);

                /* Restore the image */
                buttonAccount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_account_normal, 0, 0, 0);

            }

        }
    }
}
