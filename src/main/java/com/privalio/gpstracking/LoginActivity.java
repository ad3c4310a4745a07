/*
 * Collects a server address, email and password, stores them in the APP_PREF preferences and asks
 * MainApplication for a session built from those stored values. On success it sets the
 * authenticated flag, opens MainActivity and finishes; on failure it closes the progress dialog
 * and shows a toast. The stored url and email prefill the fields on each start.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Sign-in screen. When a previous sign-in is remembered ("authenticated"), it signs in again from
 * the stored values and goes straight on to the map.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText urlInput;
    private EditText emailInput;
    private EditText passwordInput;
    private ProgressDialog progress;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        urlInput = findViewById(R.id.login_url);
        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.login_progress));
        progress.setCancelable(false);

        // File name and keys must match those MainApplication.signIn reads, since the session
        // comes from these stored values and not from the fields.
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        urlInput.setText(preferences.getString("url", ""));
        emailInput.setText(preferences.getString("email", ""));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlInput.getText().toString().trim();
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                // Written before signIn because MainApplication.signIn reads these keys back;
                // apply updates the in-memory preferences at once, so that read already sees the
                // new values.
                preferences.edit()
                        .putString("url", url)
                        .putString("email", emailInput.getText().toString().trim())
                        .putString("password", passwordInput.getText().toString())
                        .apply();
                // A session from earlier values must not be reused.
                ((MainApplication) getApplication()).removeService();
                signIn();
            }
        });

        // Runs after the listener is attached and the fields are filled, so if this automatic
        // attempt fails the user can edit them and tap to retry.
        if (preferences.getBoolean("authenticated", false)) {
            signIn();
        }
    }

    private void signIn() {
        progress.show();
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                progress.dismiss();
                preferences.edit().putBoolean("authenticated", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }
}
