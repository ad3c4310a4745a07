/*
 * Lets the signed-in user set a new password from a dialog and sends it to the server. One text
 * watcher on both password fields keeps the mismatch message and the `incorrectPassword` flag up
 * to date. The save button reads that flag and copies the new password into the application's
 * shared user object. It then turns the whole user into JSON and sends it as an authenticated PUT.
 * A 200 reply signs the user out and opens the login screen, while any other result shows a short
 * toast.
 */
package com.privalio.gpstracking.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.gpstracking.LoginActivity;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.R;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends DialogFragment {

    /**
     * Kept so the network callback can dismiss the dialog after a successful update.
     */
    private Dialog dialog;
    /**
     * Set by the watcher on both fields. While it is true, the save button does nothing.
     */
    private boolean incorrectPassword = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dialog = getDialog();

        View v = inflater.inflate(R.layout.change_password, container, false);
        EditText password = v.findViewById(R.id.new_password);
        EditText cPassword = v.findViewById(R.id.retype_password);
        TextView pwdProblem = v.findViewById(R.id.TextView_PwdProblem);
        Button savePassword = v.findViewById(R.id.save_password);


        // Both fields are watched, so an edit of either one is checked.
        TextWatcher matchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of either field. Two empty fields count as matching.
                if (!password.getText().toString().equals(cPassword.getText().toString())) {
                    pwdProblem.setText(R.string.password_not_same);
                    incorrectPassword = true;
                } else {
                    pwdProblem.setText("");
                    incorrectPassword = false;
                }
            }
        };
        password.addTextChangedListener(matchWatcher);
        cPassword.addTextChangedListener(matchWatcher);


        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag starts false and only the watcher changes it, so a click before any
                // edit goes ahead with whatever the fields hold.
                if (!incorrectPassword) {
                    // The new password is written into the application's shared user object before
                    // the request is sent, so it stays there even if the server rejects the
                    // update.
                    User user = ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getSignedInUser();
                    user.setPassword(password.getText().toString());
                    Map<String, Object> attributes = user.getAttributes();

                    // Copies the user's attribute map into a nested JSON object. A null key throws
                    // at once. An entry that fails to convert is printed and skipped, and the
                    // other entries are still copied.
                    JSONObject attObj = new JSONObject();
                    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                        String key = entry.getKey();
                        Objects.requireNonNull(key, "key == null");
                        try {
                            attObj.put(key, JSONObject.wrap(entry.getValue()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The body carries the whole user record, not just the password, because the
                    // PUT goes to the user's own resource. If a put throws, the fields after it
                    // are left out of the body.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", user.getId());
                        object.put("name", user.getName());
                        object.put("email", user.getEmail());
                        object.put("attributes", attObj);
                        object.put("login", user.getLogin());
                        object.put("phone", user.getPhone());
                        object.put("telegram", user.getTelegram());
                        object.put("whatsapp", user.getWhatsapp());
                        object.put("photo", user.getPhoto());
                        object.put("readonly", user.getReadonly());
                        object.put("administrator", user.getAdministrator());
                        // Only the Object overload of put accepts null, and putting null removes
                        // the key, so the body has no map entry.
                        object.put("map", null);
                        object.put("latitude", user.getLatitude());
                        object.put("longitude", user.getLongitude());
                        object.put("zoom", user.getZoom());
                        object.put("twelveHourFormat", user.getTwelveHourFormat());
                        object.put("coordinateFormat", user.getCoordinateFormat());
                        object.put("disabled", user.isDisabled());
                        object.put("expirationTime", user.getExpirationTime());
                        object.put("deviceLimit", user.getDeviceLimit());
                        object.put("userLimit", user.getUserLimit());
                        object.put("deviceReadonly", user.isDeviceReadonly());
                        object.put("token", user.getToken());
                        object.put("limitCommands", user.isLimitCommands());
                        object.put("poiLayer", user.getPoiLayer());
                        object.put("password", user.getPassword());


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The server base and the basic-auth credentials come from the same
                    // preferences, so the stored email and the old password authenticate this
                    // change.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                    // Example: a stored base X and user id 7 give X/api/users/7.
                    String url = sharedPreferences.getString("url", null) + "/api/users/" + user.getId();

                    OkHttpClient httpClient = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(object.toString(), JSON);
                    String credentials = Credentials.basic(sharedPreferences.getString("email", null),
                            sharedPreferences.getString("password", null));
                    Request updatePassword = new Request.Builder()
                            .url(url)
                            .put(body)
                            .header("Authorization", credentials)
                            .build();
                    // enqueue runs the call off the UI thread, so both callbacks post their toasts
                    // back to the UI thread.
                    httpClient.newCall(updatePassword).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is never read, so it is closed at once; the status code is
                            // still readable afterwards.
                            response.close();
                            // Only status 200 counts as success; any other code, including other
                            // 2xx codes, shows the failure toast.
                            if (response.code() == 200) {
                                dialog.dismiss();

                                // The stored password no longer matches the server, so the app is
                                // marked signed out and the password cleared. Only then is the
                                // service removed and the login screen opened.
                                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit()
                                        .putBoolean("authenticated", false)
                                        .putString("password", null)
                                        .apply();

                                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();

                                getActivity().finish();
                                startActivity(new Intent(getActivity(), LoginActivity.class));

                            } else {
                                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Senha nao Atualizada", Toast.LENGTH_SHORT).show());
                            }
                        }
                    });
                }
            }
        });
        return v;

    }
}
