/*
 * Builds the account screen from the stored login account: name and e-mail lines, plus one
 * subscribed or not-subscribed line per known subscription, refreshed each time the screen is
 * about to appear. The three password fields feed changePassword, which checks them locally and
 * posts a change_password request. The reply comes back to httpResult on another thread, is shown
 * on the UI thread, and the fields are then cleared. Reset and logout hand off to PasswordRecovery
 * and SessionManager.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import background.SettingsManager;

import com.brinovik.brinovik.R;

import network.JSONRequests;
import network.internet.requests.AsyncHttpPost;
import network.utilities.NetworkUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import tools.KeyboardManager;
import tools.Session.PasswordRecovery;
import tools.Session.SessionManager;

import ui.Activities.BaseActivity;
import ui.Dialogs.CustomDialog;

/**
 * Shows the logged-in user's details and subscriptions (from the login answer's account), changes
 * the password through the "change_password" request, and offers password reset and logout.
 */
public class AccountFragment extends BaseFragment implements AsyncHttpPost.HttpResponseInterface
{
    /** Subscription keys of the account's "subscriptions" object, their names and their lines. */
    private static final String[] SUBSCRIPTION_KEYS = {"GasMatters", "GasMattersToday", "LngBusinessReview", "LngDataService", "PricingDataService", "GasDemandDataService"};
    /**
     * The three arrays run in parallel: index i of each describes the same subscription.
     * refreshDetails walks them by the keys' length, so all three must keep the same length and
     * order.
     */
    private static final String[] SUBSCRIPTION_NAMES = {"Gas Matters", "Gas Matters Today", "LNG Business Review", "LNG Data Service", "Pricing Data Service", "Gas Demand Data Service"};
    private static final int[] SUBSCRIPTION_VIEWS = {R.id.textView_account_GasMatters, R.id.textView_account_GasMattersToday, R.id.textView_account_LngBusinessReview,
            R.id.textView_account_LngDataService, R.id.textView_account_PricingDataService, R.id.textView_account_GasDemandDataService};

    /**
     * Null until onCreateView runs. setupField and refreshDetails look their views up through it,
     * and viewWillAppear checks it first.
     */
    private View view = null;
    private EditText editTextOldPassword;
    private EditText editTextNewPassword1;
    private EditText editTextNewPassword2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_account, container, false);

        // NavigationBar
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);

        // buttonBack is the field inherited from BaseFragment, read again in viewWillAppear to
        // show or hide it.
        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BaseActivity.getInstance().canGoBack())
                {
                    BaseActivity.getInstance().goBack();
                }
            }
        });

        // Runs after view is assigned, because setupField finds its views through it.
        editTextOldPassword = setupField(R.id.editText_account_oldPassword, R.id.editText_account_oldpassword_delete);
        editTextNewPassword1 = setupField(R.id.editText_account_NewPassword1, R.id.editText_account_newpassword1_delete);
        editTextNewPassword2 = setupField(R.id.editText_account_newPassword2, R.id.editText_account_newpassword2_delete);

        view.findViewById(R.id.button_account_changePassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changePassword();
            }
        });

        view.findViewById(R.id.button_account_resetPassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts recovery with the stored e-mail, or with an empty string when the account
                // has none.
                PasswordRecovery.getInstance().showPasswordRecoveryDialog(SettingsManager.getInstance().getAccount().optString("email", ""));
            }
        });

        view.findViewById(R.id.button_account_logout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SessionManager.getInstance().doLogout();
            }
        });

        KeyboardManager.setupUI(view);
        // Fills the details once at creation; viewWillAppear repeats this on every appearance.
        refreshDetails();

        return view;
    }

    /**
     * Wires a password field to its delete button, which shows only while the field holds text.
     */
    private EditText setupField(int editTextId, int deleteId)
    {
        final EditText editText = (EditText) view.findViewById(editTextId);
        final Button buttonDelete = (Button) view.findViewById(deleteId);
        // Hidden at first because the field starts empty and the watcher only reacts to later
        // changes.
        buttonDelete.setVisibility(View.GONE);
        buttonDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires afterTextChanged, which hides this button again.
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                buttonDelete.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });
        return editText;
    }

    /**
     * Shows the account details and one "Name: Subscribed" / "Name: Not subscribed" line per
     * subscription.
     */
    private void refreshDetails()
    {
        JSONObject account = SettingsManager.getInstance().getAccount();
        ((TextView) view.findViewById(R.id.textView_account_username)).setText("Username: " + account.optString("username", ""));
        ((TextView) view.findViewById(R.id.textView_account_email)).setText("E-mail: " + account.optString("email", ""));
        ((TextView) view.findViewById(R.id.textView_account_firstName)).setText("First name: " + account.optString("firstName", ""));
        ((TextView) view.findViewById(R.id.textView_account_surname)).setText("Surname: " + account.optString("surname", ""));

        // The account is an empty object when nobody is logged in.
        JSONObject subscriptions = account.optJSONObject("subscriptions");
        for (int i = 0; i < SUBSCRIPTION_KEYS.length; i++)
        {
            // optBoolean gives false for a missing key, and a missing subscriptions object counts
            // as no subscriptions, so a logged-out user sees every line as Not subscribed.
            boolean subscribed = subscriptions != null && subscriptions.optBoolean(SUBSCRIPTION_KEYS[i], false);
            ((TextView) view.findViewById(SUBSCRIPTION_VIEWS[i])).setText(SUBSCRIPTION_NAMES[i] + ": " + (subscribed ? "Subscribed" : "Not subscribed"));
        }
    }

    /**
     * Refuses empty fields or differing new passwords, else sends "change_password"; the answer
     * arrives in httpResult.
     */
    private void changePassword()
    {
        String oldPassword = editTextOldPassword.getText().toString();
        String newPassword = editTextNewPassword1.getText().toString();
        // Only the current password and the first new one are tested for emptiness. An empty
        // confirmation field then fails the match check below and shows the mismatch message.
        if (oldPassword.length() == 0 || newPassword.length() == 0)
        {
            CustomDialog.getInstance().showMessage("Change Password", "Please enter your current password and your new password.");
            return;
        }
        if (!newPassword.equals(editTextNewPassword2.getText().toString()))
        {
            CustomDialog.getInstance().showMessage("Change Password", "The new passwords do not match.");
            return;
        }
        // Nothing is sent without a connection; the check shows its own alert.
        if (!NetworkUtilities.isNetworkAvailableAlert())
        {
            return;
        }

        // A JSONException while building the request is reported as an unexpected error, and
        // nothing is sent.
        JSONObject js = new JSONObject();
        try
        {
            js.put("request", "change_password");
            js.put("oldPassword", oldPassword);
            js.put("newPassword", newPassword);
        }
        catch (JSONException e)
        {
            CustomDialog.getInstance().showUnexpectedError();
            return;
        }
        // The request passes through putBasicInformationsInJSONObject before posting. This
        // fragment is the response handler, so the answer arrives in httpResult.
        AsyncHttpPost.post(JSONRequests.putBasicInformationsInJSONObject(js), this);
    }

    /**
     * Runs on the request's thread; the answer is shown on the UI thread and the fields are cleared.
     */
    @Override
    public void httpResult(String result)
    {
        String status;
        String message;
        try
        {
            JSONObject js = new JSONObject(result);
            // getString throws when status is missing, which lands in the catch just like
            // unparsable text. Both values then stay null, and the UI shows the unexpected-error
            // message.
            status = js.getString("status");
            // The default text is used when an error reply carries no message.
            message = js.optString("message", "Your password could not be changed.");
        }
        catch (JSONException e)
        {
            status = null;
            message = null;
        }

        final String finalStatus = status;
        final String finalMessage = message;
        // Dialogs and fields may be touched only on the UI thread, so the outcome is posted there.
        BaseActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // An expired session hands over to the activity and leaves the fields as typed.
                if ("session_expired".equals(finalStatus))
                {
                    BaseActivity.getInstance().sessionExpired();
                    return;
                }
                if ("ok".equals(finalStatus))
                {
                    CustomDialog.getInstance().showMessage("Change Password", "Your password has been changed.");
                }
                else if ("error".equals(finalStatus))
                {
                    // An error status shows the server's message; any other status, or null, falls
                    // through to the unexpected error.
                    CustomDialog.getInstance().showMessage("Change Password", finalMessage);
                }
                else
                {
                    CustomDialog.getInstance().showUnexpectedError();
                }
                // Every outcome except session_expired clears all three fields, so after a failed
                // attempt the passwords must be typed again.
                editTextOldPassword.setText("");
                editTextNewPassword1.setText("");
                editTextNewPassword2.setText("");
            }
        });
    }

    /**
     * Shows the current account's details, the back button when there is somewhere to go back to,
     * and the top of the page.
     */
    @Override
    public void viewWillAppear()
    {
        // Null until onCreateView has run.
        if (view != null)
        {
            // Rereads the stored account, which may have changed since the view was created.
            refreshDetails();
            ((ScrollView) view.findViewById(R.id.scrollview_account)).fullScroll(ScrollView.FOCUS_UP);
        }

        // Null until onCreateView has run.
        if (buttonBack != null)
        {
            // The back button shows only when the activity has a screen to return to.
            if (BaseActivity.getInstance().canGoBack())
            {
                buttonBack.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonBack.setVisibility(View.GONE);
            }
        }
    }
}
