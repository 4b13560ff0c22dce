/*
 * Covers login, password recovery, the Account screen and session expiry through the app's own
 * dialogs and menu, against the server from AppTestBase. Helpers open menu entries and type into
 * fields. tap presses a button that must raise a new generic message dialog, returns that dialog's
 * text and closes it. login(View) waits until the dialog is gone and Latest shows a cell for
 * article 41 with a favourite box, which cells only show while logged in; favouriteCells finds
 * those cells by climbing up from each shown checkbox. Stored state is read through
 * ArticlesDataSource, and the sent requests through sent and server.requests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import database.data.Article;
import database.datasources.ArticlesDataSource;
import tools.Enumerators.AppViewMode;
import tools.Enumerators.PageType;
import ui.CustomView.CellArticle;

/** Login, password recovery, the Account screen, session expiry; what login and logout change. */
public class SessionTest extends AppTestBase {

    private static final String ANNA = "anna.keller@example.com";
    /**
     * The confirmation that both password reset paths expect.
     */
    private static final String SENT = "An e-mail has been sent to you with the instructions to reset your password.";

    private void menu(int button) {
        activity.showMenu();
        idle(500);
        // The menu is opened first so that the button can be found in the menu fragment's view.
        activity.menuFragment.getView().findViewById(button).performClick();
        idle(600);
    }

    private int menuItem(int button) {
        return activity.menuFragment.getView().findViewById(button).getVisibility();
    }

    /** The content of the latest dialog. */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null when the view is absent, which tap's wait uses to tell a message dialog
        // from other dialogs.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Taps the button and returns the text of the message it brings up, which is then closed. */
    private String tap(View root, int button) {
        // The previous latest dialog is kept so the wait only accepts a dialog opened by this tap.
        Dialog before = ShadowDialog.getLatestDialog();
        root.findViewById(button).performClick();
        waitFor("a message", () -> ShadowDialog.getLatestDialog() != before && text(dialog(), R.id.TextView_dialog_generic_text) != null);
        String message = text(dialog(), R.id.TextView_dialog_generic_text);
        // The dialog's single button closes the message before the text is returned.
        dialog().findViewById(R.id.Button_dialog_generic_single).performClick();
        return message;
    }

    private static Article article(int id) {
        ArticlesDataSource ds = new ArticlesDataSource();
        ds.open();
        Article article = ds.getArticleWithId(id);
        ds.close();
        return article;
    }

    /** The article cells on screen that show their favourite box. */
    private List<CellArticle> favouriteCells() {
        List<CellArticle> found = new ArrayList<CellArticle>();
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view.getId() == R.id.CheckBox_Article_Favourite && view.isShown()) {
                // Climbs the parents until it reaches the CellArticle that holds the checkbox.
                while (!(view instanceof CellArticle)) {
                    view = (View) view.getParent();
                }
                found.add((CellArticle) view);
            }
        }
        return found;
    }

    private View loginDialog(String email, String password) {
        menu(R.id.Button_Login);
        type(dialog(), R.id.TextField_login_email, email);
        type(dialog(), R.id.TextField_login_password, password);
        return dialog();
    }

    /** Taps Login and waits for Latest, on screen, to come back from the service with favourite boxes. */
    private void login(View login) {
        login.findViewById(R.id.Button_login_login).performClick();
        // Logged out, no cell shows a favourite box, so a box on article 41 shows that Latest was
        // reloaded under the new session.
        waitFor("Latest reloaded", () -> !login.isShown() && favouriteCells().stream().anyMatch(c -> c.idArticle == 41));
    }

    @Test
    public void loginDialogRefusesThenStoresTheSessionAndTellsTheApp() {
        launch();
        menu(R.id.Button_Search);
        // Keywords are typed first so the end of the test can check that logging in clears them.
        type(activity.searchFragment.getView(), R.id.editText_search_keywords, "storage");
        menu(R.id.menu_latest);
        assertTrue(favouriteCells().isEmpty());

        View login = loginDialog("", "");
        assertEquals("Please enter your e-mail address and your password.", tap(login, R.id.Button_login_login));
        // Empty fields are refused before anything is sent.
        assertTrue(sent("login").isEmpty());
        type(login, R.id.TextField_login_email, ANNA);
        type(login, R.id.TextField_login_password, "Summer2025");
        // A wrong password is refused by the server, and the login dialog stays open.
        assertEquals("The e-mail address or the password is not correct.", tap(login, R.id.Button_login_login));
        assertTrue(login.isShown());

        type(login, R.id.TextField_login_password, "Winter2025");
        login(login);
        SettingsManager settings = SettingsManager.getInstance();
        assertTrue(settings.getLogged());
        assertEquals(1, settings.getIdUser());
        assertEquals("akeller", settings.getAccount().optString("username"));
        assertTrue(article(37).isFavourite() && article(23).isFavourite() && article(2).isFavourite());
        // Latest was asked again: its articles have their full texts.
        assertFalse(article(41).getText().isEmpty());
        assertEquals(View.GONE, menuItem(R.id.Button_Login));
        assertEquals(View.VISIBLE, menuItem(R.id.Button_Account));
        assertEquals(View.VISIBLE, menuItem(R.id.Button_Favourite));
        // The login has emptied the keywords typed at the start.
        assertEquals("", text(activity.searchFragment.getView(), R.id.editText_search_keywords));
    }

    @Test
    public void passwordRecoveryRefusesEmptyAndUnknownAddressesAndConfirmsAKnownOne() {
        launch();
        View login = loginDialog("nobody@example.com", "");
        // The recovery link closes the login dialog and carries the typed e-mail into the recovery
        // dialog.
        login.findViewById(R.id.TextView_login_passwordRecovery).performClick();
        assertFalse(login.isShown());
        View recovery = dialog();
        assertEquals("nobody@example.com", text(recovery, R.id.TextField_password_recovery_email));
        assertEquals("No account uses this e-mail address.", tap(recovery, R.id.Button_password_recovery_commit));

        recovery.findViewById(R.id.editText_passwordrecovery_delete).performClick();
        assertEquals("Please enter your e-mail address.", tap(recovery, R.id.Button_password_recovery_commit));
        // An empty address is refused without a request, so only the first request was sent.
        assertEquals(1, sent("password_recovery").size());

        type(recovery, R.id.TextField_password_recovery_email, ANNA);
        assertEquals(SENT, tap(recovery, R.id.Button_password_recovery_commit));
        // A known address closes the dialog, and the second request carries it.
        assertFalse(recovery.isShown());
        assertEquals(ANNA, sent("password_recovery").get(1).optString("email"));
    }

    @Test
    public void accountShowsDetailsChangesAndResetsThePasswordAndLogsOut() {
        launch();
        login(loginDialog(ANNA, "Winter2025"));
        menu(R.id.Button_Account);
        View account = activity.findViewById(R.id.scrollview_account);
        assertTrue(texts(account).containsAll(Arrays.asList("Username: akeller", "E-mail: " + ANNA, "First name: Anna",
                "Surname: Keller", "Gas Matters: Subscribed", "LNG Business Review: Not subscribed")));

        int[] fields = { R.id.editText_account_oldPassword, R.id.editText_account_NewPassword1, R.id.editText_account_newPassword2 };
        String[][] tries = { { "", "", "" }, { "Winter2025", "Spring2026", "Spring2027" }, { "Summer2025", "Spring2026", "Spring2026" },
                { "Winter2025", "Spring2026", "Spring2026" } };
        String[] answers = { "Please enter your current password and your new password.", "The new passwords do not match.",
                "The current password is not correct.", "Your password has been changed." };
        // The four tries run in order. The first two are refused locally, with no request sent and
        // the fields kept. The last two are answered by the server and clear the fields.
        // Math.max(0, i - 1) gives the request counts 0, 0, 1 and 2.
        for (int i = 0; i < tries.length; i++) {
            for (int f = 0; f < fields.length; f++) {
                type(account, fields[f], tries[i][f]);
            }
            assertEquals(answers[i], tap(account, R.id.button_account_changePassword));
            // Refused before sending, or answered by the service and the fields cleared.
            assertEquals(Math.max(0, i - 1), sent("change_password").size());
            assertEquals(i < 2 ? tries[i][0] + tries[i][2] : "", text(account, fields[0]) + text(account, fields[2]));
        }

        // Resetting from Account opens recovery with the account's e-mail filled in.
        account.findViewById(R.id.button_account_resetPassword).performClick();
        assertEquals(ANNA, text(dialog(), R.id.TextField_password_recovery_email));
        assertEquals(SENT, tap(dialog(), R.id.Button_password_recovery_commit));

        // Logging out shows Latest again and swaps the menu back to Login.
        account.findViewById(R.id.button_account_logout).performClick();
        idle(600);
        assertFalse(SettingsManager.getInstance().getLogged());
        assertEquals(View.VISIBLE, menuItem(R.id.Button_Login));
        assertEquals(View.GONE, menuItem(R.id.Button_Account));
        List<String> screen = texts(activity.getWindow().getDecorView());
        assertEquals(screen.toString(), Arrays.asList("Latest", "February 2026", "West African licensing round draws majors"), screen.subList(0, 3));
    }

    @Test
    public void anyRequestAnsweredSessionExpiredLogsOutAndSaysSo() {
        launch();
        login(loginDialog(ANNA, "Winter2025"));
        // Waits until push registration has been sent, so it is not in flight when the sessions
        // expire.
        waitFor("push registration", () -> !sent("register_push").isEmpty());
        server.expireSessions();
        // A favourite box ticked in a Latest cell: nothing else reads its request's answer.
        favouriteCells().get(1).findViewById(R.id.CheckBox_Article_Favourite).performClick();
        waitFor("the session-expired dialog", () -> "Session Expired".equals(text(dialog(), R.id.TextView_dialog_generic_title)));
        idle(600);
        // Only the favourite request was sent, and its expired answer alone logged the app out.
        assertEquals(1, sent("favourite_operation").size());
        assertFalse(SettingsManager.getInstance().getLogged());
        // After that logout no cell shows a favourite box.
        assertTrue(favouriteCells().isEmpty());
    }

    @Test
    public void logoutKeepsPagedArticlesAsPreviewsAndDropsUserData() {
        launch();
        // A filtered list read logged out stores previews (Storage: 37, 15 and 3; only 3 is on no early Latest page).
        activity.pushFragment(AppViewMode.AppViewModeFilteredList, PageType.PageTypeCategory.getValue(), "Storage", false, true);
        // The wait ends once article 3 is stored by the Storage list.
        waitFor("the Storage list", () -> article(3) != null);
        String preview = article(3).getResume();
        menu(R.id.menu_latest);
        login(loginDialog(ANNA, "Winter2025"));
        CellArticle cell = favouriteCells().stream().filter(c -> c.idArticle == 41).findFirst().get();
        ListView latest = (ListView) cell.getParent();
        // Opening article 41 gives it a positive history value, which the logout must clear.
        latest.performItemClick(cell, latest.getPositionForView(cell), 41);
        idle(600);
        assertTrue(article(41).getHistory() > 0);

        menu(R.id.Button_Account);
        activity.findViewById(R.id.button_account_logout).performClick();
        idle(600);
        // The logout empties the token and the account and clears the back stack.
        assertEquals("", SettingsManager.getInstance().getToken());
        assertEquals(0, SettingsManager.getInstance().getAccount().length());
        assertFalse(activity.canGoBack());
        // Full texts become previews cut from them; a stored preview stays as it is.
        Article article = article(41);
        assertEquals("", article.getText());
        // The new resume starts with the article's text and ends with "...".
        assertTrue(article.getResume(), article.getResume().startsWith("<p>A West African") && article.getResume().endsWith("..."));
        assertEquals(preview, article(3).getResume());
        // Favourites and history are cleared, and a favourite on no page is deleted.
        assertFalse(article(37).isFavourite());
        // The history is now below zero.
        assertTrue(article.getHistory() < 0);
        // Article 2 was a favourite on no stored page, so it is deleted.
        assertNull(article(2));
    }

    @Test
    public void requestsCarryTokenAndUserOnlyWhileLoggedIn() {
        launch();
        // Push registration is sent before login, so it carries no token.
        waitFor("push registration", () -> !sent("register_push").isEmpty());
        login(loginDialog(ANNA, "Winter2025"));
        String token = SettingsManager.getInstance().getToken();
        menu(R.id.Button_Account);
        activity.findViewById(R.id.button_account_resetPassword).performClick();
        tap(dialog(), R.id.Button_password_recovery_commit);
        // Taken after the reset request and before the logout, so it marks the end of the
        // logged-in requests.
        int loggedOut = server.requests().size();
        activity.findViewById(R.id.button_account_logout).performClick();
        idle(600);
        loginDialog(ANNA, "").findViewById(R.id.TextView_login_passwordRecovery).performClick();
        tap(dialog(), R.id.Button_password_recovery_commit);

        List<JSONObject> requests = server.requests();
        // Only requests strictly after the login request and before loggedOut carry the token and
        // user id 1; all others, the login itself included, carry neither.
        int login = requests.indexOf(sent("login").get(0));
        for (int i = 0; i < requests.size(); i++) {
            boolean logged = i > login && i < loggedOut;
            assertEquals(requests.get(i).toString(), logged ? token : null, requests.get(i).optString("token", null));
            assertEquals(requests.get(i).toString(), logged ? 1 : -1, requests.get(i).optInt("idUser", -1));
        }
        assertTrue(requests.subList(login + 1, loggedOut).stream().map(r -> r.optString("request")).collect(Collectors.toList())
                .containsAll(Arrays.asList("get_latest", "password_recovery")));
        // The last request is the recovery sent after logout, which carries no token.
        assertEquals("password_recovery", requests.get(requests.size() - 1).optString("request"));
    }
}
