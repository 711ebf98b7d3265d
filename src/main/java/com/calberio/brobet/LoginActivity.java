/*
 * Signs a user in through Parse and hands off to MainActivity. When a cached session already gives
 * a current user, onCreate opens the main screen and finishes without inflating the form.
 * Otherwise the button starts a background log-in. Its callback either points this device's
 * installation at the user and opens MainActivity, or shows the server's error and stays.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

/**
 * Launcher. Goes straight on to MainActivity when a user is signed in, else signs one in. Accounts
 * are made on the server, not here.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

    EditText usernameText, passwordText;
    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves the three view fields null, which is fine because
        // onClick can never run on this path.
        if (ParseUser.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.login_activity);
        usernameText = (EditText) findViewById(R.id.usernameText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The field texts are read on the main thread at tap time and sent as typed, even when
        // empty; a bad pair comes back as e, not as an exception here.
        ParseUser.logInInBackground(usernameText.getText().toString(), passwordText.getText().toString(),
                new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    // Pushes "to a user" query installations by their "user" column.
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("user", user);
                    // The save is not awaited: openMain runs at once, and a failed save is not
                    // reported.
                    installation.saveInBackground();
                    openMain();
                } else {
                    // The server's own text is shown, e.g. "Invalid username/password." as
                    // LoginActivityTest expects.
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish is called only here, so the sign-in screen drops out of the back stack and Back
        // from MainActivity does not return to it.
        finish();
    }
}
