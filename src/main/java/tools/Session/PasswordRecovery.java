/*
 * Shows the password recovery dialog and reports the service's answer for it.
 * showPasswordRecoveryDialog builds a fresh dialog on each call and keeps it in the dialog field.
 * Its commit button checks the trimmed address and the network, then posts the request with this
 * singleton as the receiver of the answer. httpResult reduces the answer to a status and a
 * message, then acts on the UI thread. It uses the field to close the latest dialog, so a second
 * dialog opened before an answer arrives is the one that answer closes.
 */
package tools.Session;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.brinovik.brinovik.R;

import network.JSONRequests;
import network.internet.requests.AsyncHttpPost;
import network.utilities.NetworkUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Activities.BaseActivity;
import ui.Dialogs.CustomDialog;

/**
 * Password recovery dialog (dialog_password_recovery) sending the "password_recovery" request for an
 * e-mail address and showing the service's answer.
 */
public class PasswordRecovery implements AsyncHttpPost.HttpResponseInterface {

    /**
     * Single shared instance, created lazily by getInstance; request answers reach the dialog
     * through it.
     */
    private static PasswordRecovery instance;
    /**
     * The most recently opened recovery dialog; httpResult dismisses it on an "ok" or
     * "session_expired" answer.
     */
    private Dialog dialog;

    public static PasswordRecovery getInstance() {
        if (instance == null) {
            instance = new PasswordRecovery();
        }
        return instance;
    }

    public void showPasswordRecoveryDialog() {
        // A null address leaves the e-mail field without text.
        showPasswordRecoveryDialog(null);
    }

    /**
     * Opens the dialog with the e-mail field filled in with the given address.
     */
    public void showPasswordRecoveryDialog(String email) {
        final Dialog recoveryDialog = CustomDialog.createDialog(R.layout.dialog_password_recovery);
        // Kept in the field so httpResult can close it. The local final copy is what the cancel
        // listener closes, so cancel always closes its own dialog.
        dialog = recoveryDialog;
        final EditText field = (EditText) dialog.findViewById(R.id.TextField_password_recovery_email);
        field.setText(email);
        // Shares the login dialog's clear-button helper, which only empties the field.
        SessionManager.clearOnClick(dialog.findViewById(R.id.editText_passwordrecovery_delete), field);

        dialog.findViewById(R.id.Button_password_recovery_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recoveryDialog.dismiss();
            }
        });
        dialog.findViewById(R.id.Button_password_recovery_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so an address made only of spaces counts as empty and is never sent.
                String mail = field.getText().toString().trim();
                if (mail.isEmpty()) {
                    CustomDialog.getInstance().showMessage("Password Recovery", "Please enter your e-mail address.");
                } else if (NetworkUtilities.isNetworkAvailableAlert()) {
                    JSONObject js = new JSONObject();
                    // If building the request fails, the generic error shows and nothing is
                    // posted.
                    try {
                        js.put("request", "password_recovery");
                        js.put("email", mail);
                    } catch (JSONException e) {
                        CustomDialog.getInstance().showUnexpectedError();
                        return;
                    }
                    // JSONRequests adds the basic fields before posting, and the answer comes back
                    // through httpResult on this instance.
                    AsyncHttpPost.post(JSONRequests.putBasicInformationsInJSONObject(js), PasswordRecovery.this);
                }
            }
        });

        dialog.show();
    }

    @Override
    public void httpResult(String result) {
        String status;
        String message;
        try {
            // A missing status or an unparsable answer ends in the catch with both values null,
            // which the UI step treats as an unexpected error.
            JSONObject js = new JSONObject(result);
            status = js.getString("status");
            // Without a message, a default is chosen from the status: {"status":"ok"} yields the
            // e-mail-sent text, and {"status":"error"} yields the could-not-recover text.
            message = js.optString("message", status.equals("ok")
                    ? "An e-mail has been sent to you with the instructions to reset your password."
                    : "The password could not be recovered.");
        } catch (JSONException e) {
            status = null;
            message = null;
        }

        // Copied into finals so the Runnable can read them later on the UI thread.
        final String finalStatus = status;
        final String finalMessage = message;
        // Dismissing and showing dialogs is posted to the main activity's UI thread.
        BaseActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if ("ok".equals(finalStatus)) {
                    dialog.dismiss();
                    CustomDialog.getInstance().showMessage("Password Recovery", finalMessage);
                } else if ("error".equals(finalStatus)) {
                    CustomDialog.getInstance().showMessage("Password Recovery", finalMessage);
                } else if ("session_expired".equals(finalStatus)) {
                    // The dialog is closed before the activity's own session-expiry handling runs.
                    dialog.dismiss();
                    BaseActivity.getInstance().sessionExpired();
                } else {
                    CustomDialog.getInstance().showUnexpectedError();
                }
            }
        });
    }
}
