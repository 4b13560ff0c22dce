/*
 * Handles signing in and out, and tells registered listeners when that state changes. The login
 * dialog sends its credentials through login. httpResult receives the answer, stores the token,
 * user id, account and favourites, and clears Latest's stored pages. It then switches to the UI
 * thread to close the dialog, refresh the menu and notify listeners. doLogout undoes the stored
 * state and resets navigation to Latest, and checkSessionExpired is a static helper for other
 * requests' answers.
 */
package tools.Session;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import background.SettingsManager;

import com.brinovik.brinovik.R;

import database.datasources.ArticlesDataSource;
import database.datasources.PagesDataSource;

import java.util.ArrayList;
import java.util.List;

import network.JSONRequests;
import network.internet.requests.AsyncHttpPost;
import network.utilities.NetworkUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Enumerators.AppViewMode;
import tools.Enumerators.PageType;

import ui.Activities.BaseActivity;
import ui.Dialogs.CustomDialog;

/**
 * Login (dialog_login and the "login" request), logout, and the listeners told of both.
 */
public class SessionManager implements AsyncHttpPost.HttpResponseInterface {

    /**
     * Lazily created single instance; login answers and listener registrations all go through it.
     */
    private static SessionManager instance;
    /**
     * Listeners in registration order, without duplicates. No method here removes one, so they
     * stay for the life of the singleton.
     */
    private final List<LoginListener> listeners = new ArrayList<LoginListener>();
    /**
     * Latest login dialog, closed by a successful answer. It stays null until showLoginDialog
     * first runs, hence the null check in httpResult.
     */
    private Dialog dialog;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void showLoginDialog() {
        dialog = CustomDialog.createDialog(R.layout.dialog_login);
        final EditText email = (EditText) dialog.findViewById(R.id.TextField_login_email);
        final EditText password = (EditText) dialog.findViewById(R.id.TextField_login_password);
        clearOnClick(dialog.findViewById(R.id.editText_login_delete), email);
        clearOnClick(dialog.findViewById(R.id.editText_password_delete), password);

        // A final copy for the listeners, so each button closes the dialog it belongs to even
        // after the field points at a newer one.
        final Dialog loginDialog = dialog;
        dialog.findViewById(R.id.TextView_login_passwordRecovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                // The typed address is carried over, trimmed, so the recovery dialog opens already
                // filled in.
                PasswordRecovery.getInstance().showPasswordRecoveryDialog(email.getText().toString().trim());
            }
        });
        dialog.findViewById(R.id.Button_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
            }
        });
        dialog.findViewById(R.id.Button_login_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail = email.getText().toString().trim();
                // Unlike the address, the password is not trimmed, so spaces in it are sent as
                // typed.
                String pass = password.getText().toString();
                if (mail.isEmpty() || pass.isEmpty()) {
                    CustomDialog.getInstance().showMessage("Login", "Please enter your e-mail address and your password.");
                } else if (NetworkUtilities.isNetworkAvailableAlert()) {
                    // Only reached when both fields are non-empty and the network check passes.
                    login(mail, pass);
                }
            }
        });

        dialog.show();
    }

    /**
     * Package-private so PasswordRecovery can reuse it for its own clear button.
     */
    static void clearOnClick(View button, final EditText field) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setText("");
            }
        });
    }

    /**
     * Sends the "login" request; the answer arrives in httpResult.
     */
    public void login(String email, String password) {
        JSONObject js = new JSONObject();
        try {
            js.put("request", "login");
            js.put("email", email);
            js.put("password", password);
        } catch (JSONException e) {
            CustomDialog.getInstance().showUnexpectedError();
            return;
        }
        // JSONRequests adds the basic fields before posting; this instance receives the answer.
        AsyncHttpPost.post(JSONRequests.putBasicInformationsInJSONObject(js), this);
    }

    /**
     * Runs on the request's thread: a successful login is stored here (token, user, account and the
     * user's favourites), then the UI is updated on the UI thread.
     */
    @Override
    public void httpResult(String result) {
        String status;
        String message = null;
        try {
            JSONObject js = new JSONObject(result);
            // A missing status, an unparsable answer, or a missing token or idUser in an ok answer
            // lands in the catch with status null. That case shows the generic error.
            status = js.getString("status");
            // Read before the status check, so an error answer without a message shows "The login
            // failed."
            message = js.optString("message", "The login failed.");
            if (status.equals("ok")) {
                SettingsManager settings = SettingsManager.getInstance();
                settings.setToken(js.getString("token"));
                settings.setIdUser(js.getInt("idUser"));
                // An absent or non-object account is saved as an empty object, so the setting
                // always holds a JSON object.
                settings.setAccount(js.optJSONObject("account") != null ? js.getJSONObject("account") : new JSONObject());
                settings.setLogged(true);

                JSONObject favourites = js.optJSONObject("favourites");
                if (favourites != null) {
                    ArticlesDataSource articlesDataSource = new ArticlesDataSource();
                    articlesDataSource.open();
                    JSONObject article;
                    // Favourites are keyed "1", "2" and so on, and are read in order until the
                    // first missing number. For example, with keys 1, 2 and 4, only the first two
                    // are saved.
                    for (int i = 1; (article = favourites.optJSONObject(Integer.toString(i))) != null; i++) {
                        articlesDataSource.getArticleFromJSON(article, null, true, false);
                    }
                    articlesDataSource.close();
                }

                // Latest's stored pages hold the logged-out previews: they are asked again, with the full texts.
                PagesDataSource pagesDataSource = new PagesDataSource();
                pagesDataSource.open();
                pagesDataSource.removeAllPages(PageType.PageTypeLatest, "latest");
                pagesDataSource.close();
            }
        } catch (JSONException e) {
            status = null;
        }

        final String finalStatus = status;
        final String finalMessage = message;
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if ("ok".equals(finalStatus)) {
                    // Null when login was called directly and the dialog was never shown.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    BaseActivity.getInstance().menuFragment.refreshMenu();
                    // Listeners are told only of a successful login, and only on the UI thread.
                    notifyLoginStateChanged();
                } else if ("error".equals(finalStatus)) {
                    CustomDialog.getInstance().showMessage("Login", finalMessage);
                } else if ("session_expired".equals(finalStatus)) {
                    BaseActivity.getInstance().sessionExpired();
                } else {
                    CustomDialog.getInstance().showUnexpectedError();
                }
            }
        });
    }

    /**
     * Forgets the user and everything reserved to logged-in users (full texts, favourites,
     * history, filtered lists and navigation history), then shows Latest.
     */
    public void doLogout() {
        SettingsManager settings = SettingsManager.getInstance();
        // The user id is left as it was; only the logged flag, the token and the account are
        // reset.
        settings.setLogged(false);
        settings.setToken("");
        settings.setAccount(new JSONObject());

        // convertLoggedToUnlogged also clears favourites and history
        ArticlesDataSource articlesDataSource = new ArticlesDataSource();
        articlesDataSource.open();
        articlesDataSource.convertLoggedToUnlogged();
        articlesDataSource.removeLonelyArticles();
        articlesDataSource.close();

        // History goes first, so Latest shows no back button.
        BaseActivity activity = BaseActivity.getInstance();
        activity.resetFragmentHistory();
        activity.pushFragment(AppViewMode.AppViewModeLatest, null, null, false, false);
        activity.clearFilteredList();
        activity.menuFragment.refreshMenu();
        activity.menuFragment.highlightMenu(AppViewMode.AppViewModeLatest);
        // Listeners hear of the logout after the screen has already switched to Latest.
        notifyLoginStateChanged();
    }

    /**
     * For the requests whose answer nothing else reads (favourites, My Filters, push id): an expired
     * session still logs out, once. Called on the request's thread.
     */
    public static void checkSessionExpired(String result) {
        try {
            // Anything that does not parse as a JSON object, or whose status is missing or
            // different, returns without touching the UI.
            if (!"session_expired".equals(new JSONObject(result).optString("status"))) {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                // Checked on the UI thread at run time, so an expired answer that arrives after
                // the user is already logged out triggers nothing.
                if (SettingsManager.getInstance().getLogged()) {
                    BaseActivity.getInstance().sessionExpired();
                }
            }
        });
    }

    public void addLoggedListener(LoginListener listener) {
        // A listener added twice is kept once, compared with equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyLoginStateChanged() {
        // Listeners are called in the order they were added, on the calling thread.
        for (LoginListener listener : listeners) {
            listener.loginStateChanged();
        }
    }

    public interface LoginListener {
        void loginStateChanged();
    }
}
