/*
 * Either forwards a user that Parse already holds straight to MainActivity, or collects
 * credentials. One click handler serves both buttons: it first checks email and password, then
 * signs in, or for sign-up also requires a display name and builds a ParseUser whose username and
 * email are both the email. Parse answers through callbacks, which either open MainActivity and
 * finish this screen or set an error on a field.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * The start screen. A signed-in user goes straight to MainActivity. Otherwise the user signs in
 * with email and password, or creates an account with a display name and a location too. A missing field or a
 * refused sign-in shows its error on the field and the screen stays.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * These fields are set only when the login layout is shown; after the early redirect in
     * onCreate they stay null.
     */
    private EditText displayNameTextField;
    private EditText loginTextField;
    private EditText passwordTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() != null) {
            openMainActivity();
            // Returning before setContentView leaves the finishing activity without a layout or
            // listeners.
            return;
        }
        setContentView(R.layout.activity_login);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.uinavigationbarbackground));

        displayNameTextField = (EditText) findViewById(R.id.displayNameTextField);
        loginTextField = (EditText) findViewById(R.id.loginTextField);
        passwordTextField = (EditText) findViewById(R.id.passwordTextField);
        findViewById(R.id.button_email_signin).setOnClickListener(this);
        findViewById(R.id.button_signup).setOnClickListener(this);
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /** The field's trimmed text, or null after marking it when it is empty. */
    private String required(EditText field) {
        // Trimming means a field holding only spaces counts as empty and is marked.
        String text = field.getText().toString().trim();
        if (text.length() == 0) {
            field.setError(getString(R.string.error_field_required));
            return null;
        }
        return text;
    }

    @Override
    public void onClick(View v) {
        // Both fields are checked before the button is known, so either button marks every empty
        // field in one click.
        String email = required(loginTextField);
        String password = required(passwordTextField);
        if (v.getId() == R.id.button_email_signin) {
            // When a field is missing, nothing is sent, and the errors already set explain why.
            if (email != null && password != null) {
                ParseUser.logInInBackground(email, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (user != null) {
                            openMainActivity();
                        } else {
                            // The exception is not inspected, so every failed sign-in shows the
                            // incorrect-password message.
                            passwordTextField.setError(getString(R.string.error_incorrect_password));
                        }
                    }
                });
            }
            return;
        }

        // The display name is checked only for sign-up, and after the other two fields, so all
        // three can be marked together.
        String displayName = required(displayNameTextField);
        if (email == null || password == null || displayName == null) {
            return;
        }
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("displayName", displayName);
        // A lowercase copy is stored next to the display name; for example, "Jane Doe" is stored
        // as "jane doe".
        user.put("displayNameForSearch", displayName.toLowerCase());
        // The location is optional and may be saved as an empty string.
        user.put("location", ((EditText) findViewById(R.id.locationTextField)).getText().toString().trim());
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    openMainActivity();
                } else if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
                    loginTextField.setError(getString(R.string.error_duplicate_email));
                } else {
                    loginTextField.setError(getString(R.string.error_signingup));
                }
            }
        });
    }
}
