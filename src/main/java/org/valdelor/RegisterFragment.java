/*
 * Runs a registration form whose values are checked locally before a RegisterTask sends them, with
 * the base URL resolved once in onCreate. The task gets this fragment as its RegisterListener, and
 * onRegisterCompleted routes the answer either to onSignupSuccess, which returns RESULT_OK to the
 * host activity and finishes it, or to onSignupFailed, which shows an alert. register disables
 * btnRegister and creates progressDialog, and both completion paths dismiss the dialog and
 * re-enable the button, so they depend on register having run first. The host activity is cast to
 * LoginRegisterActivity in several places.
 */
package org.valdelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.valdelor.Interfaces.RegisterListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Tasks.RegisterTask;
import org.valdelor.Utils.ServiceHelper;

public class RegisterFragment extends Fragment implements RegisterListener{

    private EditText edUserName;
    private EditText edUserLastName;
    private EditText edUserFirstName;
    private EditText edUserMail;
    private EditText edUserPasswd;
    private EditText edUserPasswdConfirm;
    private CheckBox cbAcceptCheck;
    private Button btnRegister;
    private ProgressDialog  progressDialog;
    /**
     * Set once in onCreate and handed to every RegisterTask that register builds.
     */
    private String baseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView in the fragment lifecycle, so the URL is ready before
        // the button can trigger register.
        this.baseUrl = ProjectManager.getEnvUrl(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_register, container, false);

        // Set the activity title as the fragment title
        getActivity().setTitle(getString(R.string.title_activity_register));

        // Get the form field
        edUserName = (EditText) myView.findViewById(R.id.input_username);
        edUserLastName = (EditText) myView.findViewById(R.id.input_lastname);
        edUserFirstName = (EditText) myView.findViewById(R.id.input_firstname);
        edUserMail = (EditText) myView.findViewById(R.id.input_email);
        edUserPasswd = (EditText) myView.findViewById(R.id.input_password);
        edUserPasswdConfirm = (EditText) myView.findViewById(R.id.input_password_2);
        cbAcceptCheck = (CheckBox) myView.findViewById(R.id.accept_check);
        // Makes any links in the checkbox label clickable rather than just toggling the box.
        cbAcceptCheck.setMovementMethod(LinkMovementMethod.getInstance());

        // Set listeners on login link and button
        TextView tvGoLogin = (TextView) myView.findViewById(R.id.link_login);
        tvGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the login form
                ((LoginRegisterActivity) getActivity()).showLogin();
            }
        });

        btnRegister = (Button) myView.findViewById(R.id.btn_signup);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return myView;
    }

    /**
     * Validate form fields
     *
     * @return true if all fields are valid
     */
    public boolean validate() {
        // Last and first names are not read here, so they are never checked and may be sent empty.
        String username = edUserName.getText().toString().trim();
        String usermail = edUserMail.getText().toString().trim();
        String userpasswd = edUserPasswd.getText().toString().trim();
        String userpasswdConfirm = edUserPasswdConfirm.getText().toString().trim();
        boolean accept_cond = cbAcceptCheck.isChecked();

        // The listener is installed on each validate call, so the checkbox error only starts
        // updating live after the first submit attempt.
        cbAcceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cbAcceptCheck.setError(null);
                    } else
                        cbAcceptCheck.setError(getString(R.string.checkbox_condition_error));
                }
            });

        boolean valid = true;
        // focusSet gives focus to the first invalid field in form order only; for example, an
        // empty username and a malformed mail both get errors, but only the username field takes
        // focus.
        boolean focusSet = false;
        if (username.length() == 0) {
            valid = false;
            edUserName.setError(getString(R.string.input_empty_error));
            focusSet = true;
            edUserName.requestFocus();
        }

        // The empty test comes first, so an empty mail shows the empty-field message instead of
        // the pattern message.
        if (usermail.length() == 0) {
            valid = false;
            edUserMail.setError(getString(R.string.input_empty_error));
            if (!focusSet) {
                focusSet = true;
                edUserMail.requestFocus();
            }
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(usermail).matches()) {
            valid = false;
            edUserMail.setError(getString(R.string.input_mail_pattern_error));
            if (!focusSet) {
                focusSet = true;
                edUserMail.requestFocus();
            }
        }

        if (userpasswd.length() == 0) {
            valid = false;
            edUserPasswd.setError(getString(R.string.input_empty_error));
            if (!focusSet) {
                focusSet = true;
                edUserPasswd.requestFocus();
            }
        }

        if (userpasswdConfirm.length() == 0) {
            valid = false;
            edUserPasswdConfirm.setError(getString(R.string.input_empty_error));
            if (!focusSet) {
                focusSet = true;
                edUserPasswdConfirm.requestFocus();
            }
        }

        // Both values are trimmed, so "abc " and "abc" match; with password "abc" and an empty
        // confirm field, the confirm field gets the empty error and focus, and the password field
        // also gets the mismatch error.
        if (!userpasswd.equals(userpasswdConfirm)) {
            valid = false;
            edUserPasswd.setError(getString(R.string.input_passwds_error));
            // focusSet is not updated because no later check requests focus.
            if (!focusSet)
                edUserPasswd.requestFocus();
        }

        // The checkbox gets an error but never takes focus.
        if (! accept_cond) {
            valid = false;
            cbAcceptCheck.setError(getString(R.string.checkbox_condition_error));
        }

        return valid;
    }

    public void register() {

        // Connectivity is checked before validation, so an offline user sees the dialog and no
        // field errors.
        if (!ServiceHelper.hasConnexion(getActivity())) {
            displayDialog(getContext().getString(R.string.connection_needed));
            return;
        }

        if (! validate()) {
            return;
        }

        // Blocks repeat submissions until onSignupSuccess or onSignupFailed re-enables the button.
        btnRegister.setEnabled(false);
        progressDialog =  new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getContext().getString(R.string.creating_account));
        progressDialog.show();


        // Values are re-read and trimmed the same way as in validate, so the password sent is the
        // trimmed one.
        String username = edUserName.getText().toString().trim();
        String userlastname = edUserLastName.getText().toString().trim();
        String userfirstname = edUserFirstName.getText().toString().trim();
        String usermail = edUserMail.getText().toString().trim();
        String userpasswd = edUserPasswd.getText().toString().trim();
        // this is passed as the RegisterListener, with the base URL resolved in onCreate.
        RegisterTask task = new RegisterTask(getContext(), this, username, userlastname, userfirstname, usermail, userpasswd, this.baseUrl);
        task.execute();
    }

    /** Finish activity in case of success
     */
    public void onSignupSuccess() {
        btnRegister.setEnabled(true);
        // progressDialog is non-null only after register has run.
        progressDialog.dismiss();
        Toast.makeText(getContext().getApplicationContext(), getString(R.string.logged_in),
                Toast.LENGTH_LONG).show();
        Intent returnIntent = new Intent();
        // The host activity's bundle is forwarded under "bundleKey" so the caller receives it with
        // the result; the extra is left out when the bundle is null.
        Bundle returnBundle = ((LoginRegisterActivity) getActivity()).getBundle();
        if (returnBundle != null) {
            returnIntent.putExtra("bundleKey", returnBundle);
        }
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /** Display lert dialog with error text and desactivate progress dialog
     * @param error text to display
     */
    public void onSignupFailed(String error) {
        displayDialog(error);
        // Sends focus back to the username field whatever the cause of the failure.
        edUserName.requestFocus();
        progressDialog.dismiss();
        btnRegister.setEnabled(true);
    }

    @Override
    public void onRegisterCompleted(String err, String err_mail, String err_username) {
        // A null or empty err means success; otherwise a field-specific message replaces the
        // general one, and when both field messages are present the username one is shown because
        // it is assigned last.
        if ((err != null) && (err.length() > 0)) {
            // Set error in input field; the field error replaces the general one
            if (err_mail != null) {
                edUserMail.setError(err_mail);
                err = err_mail;
            }
            if (err_username != null) {
                edUserName.setError(err_username);
                err = err_username;
            }
            onSignupFailed(err);
        } else {
            onSignupSuccess();
        }
    }

    /** Display alert dialogwith error text
     */
    public void displayDialog(String msg) {
        // The message is shown as the dialog title, and the OK button only cancels the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setIcon(R.drawable.ic_action_about);
        alertDialogBuilder.setTitle(msg);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog  = alertDialogBuilder.create();
        alertDialog.show();
    }

}
