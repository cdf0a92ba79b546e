/*
 * Login form shown inside LoginRegisterActivity. Pressing the button checks for a connection and
 * for non-empty fields, then runs a LoginTask with the entered values and the environment URL from
 * ProjectManager. onLoginCompleted treats a null or empty error as success: it finishes the host
 * with RESULT_OK and the bundle it was started with. Any other error is shown in a dialog and the
 * form is made usable again. The progress dialog and the disabled button set up in login are
 * undone on both paths.
 */
package org.valdelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.valdelor.Interfaces.LoginListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Tasks.LoginTask;
import org.valdelor.Utils.ServiceHelper;

public class LoginFragment extends Fragment implements LoginListener {

    private EditText etUserLogin;
    private EditText etUserPasswd;

    private Button btnLogin;
    private View view;
    private ProgressDialog progressDialog;

    private String baseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server URL is read once, when the fragment is created, and reused for every login
        // attempt.
        baseUrl = ProjectManager.getEnvUrl(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);

        getActivity().setTitle(getString(R.string.title_activity_login));

        // Display last used login if available
        if(UserManager.getLastUsedLogin(getActivity()) != "")
        {
            // Pre-fills the login field with the last login that UserManager stored.
            EditText etLastLogin = (EditText) view.findViewById(R.id.user_login);
            etLastLogin.setText(UserManager.getLastUsedLogin(getActivity()));
        }

        // Display registration page
        TextView signupLink = (TextView) view.findViewById(R.id.link_signup);
        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginRegisterActivity) getActivity()).showRegister();
            }
        });

        // Make the reset password link clickable
        TextView resetPwdView = (TextView) view.findViewById(R.id.reset_pwd);
        // LinkMovementMethod makes the links in the reset-password text clickable.
        resetPwdView.setMovementMethod(LinkMovementMethod.getInstance());

        etUserLogin = (EditText) view.findViewById(R.id.user_login);
        etUserPasswd = (EditText) view.findViewById(R.id.user_passwd);
        btnLogin = (Button) view.findViewById(R.id.btn_login);

        // Login button
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Return view
        return view;
    }

    // Check the inputs and start the login task
    public void login() {
        // Without a connection only a dialog is shown, and the fields are not validated.
        if (!ServiceHelper.hasConnexion(getActivity())) {
            displayDialog(getContext().getString(R.string.connection_needed));
        } else if (validate()) {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

            // Disable connection button
            btnLogin.setEnabled(false);

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.login)+"...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            String email = etUserLogin.getText().toString();
            String password = etUserPasswd.getText().toString();

            // The task reports back through onLoginCompleted on this fragment.
            LoginTask loginTask = new LoginTask(getContext(), this, email, password, baseUrl);
            loginTask.execute();
        }
    }

    // Called when user can connect
    public void onLoginSuccess() {
        btnLogin.setEnabled(true);
        progressDialog.dismiss();
        Toast.makeText(getContext().getApplicationContext(), getString(R.string.logged_in), Toast.LENGTH_LONG).show();

        Intent returnIntent = new Intent();
        // The bundle the host received under "bundleKey" is returned under the same key, so the
        // caller gets back what it sent.
        Bundle returnBundle = ((LoginRegisterActivity) getActivity()).getBundle();
        if (returnBundle != null) {
            returnIntent.putExtra("bundleKey", returnBundle);
        }

        getActivity().setResult(Activity.RESULT_OK, returnIntent);

        getActivity().finish();
    }

    // Called when user can not connect
    public void onLoginFailed(String error) {
        displayDialog(error);
        etUserLogin.requestFocus();
        progressDialog.dismiss();
        btnLogin.setEnabled(true);
    }

    // Check if input is not empty
    public boolean validate(){
        // Both fields are always checked, so both errors can show at once. Only an empty string
        // fails; a single space counts as filled in.
        boolean valid = true;
        String email = etUserLogin.getText().toString();
        String password = etUserPasswd.getText().toString();

        if(email.isEmpty()) {
            etUserLogin.setError(getString(R.string.input_empty_error));
            valid = false;
        } else {
            etUserLogin.setError(null);
        }

        if(password.isEmpty()) {
            etUserPasswd.setError(getString(R.string.input_empty_error));
            valid = false;
        } else {
            etUserPasswd.setError(null);
        }
        return valid;
    }

    // When login task is completed
    @Override
    public void onLoginCompleted(String error) {
        // A form detached by a rotation has no screen to report to.
        if (getActivity() == null) {
            return;
        }
        // Both null and "" count as success, and any other text is shown as the failure message.
        if(error != null && error.length() > 0) {
            onLoginFailed(error);
        }
        else{
            onLoginSuccess();
        }
    }

    // Display error messages
    public void displayDialog(String text){
        Context context = getContext();
        // A fragment with no context shows no dialog.
        if(context!=null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setIcon(R.drawable.ic_action_about);
            alertDialogBuilder.setTitle(text);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.create().show();
        }
    }
}
