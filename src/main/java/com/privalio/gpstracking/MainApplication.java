/*
 * Shares one signed-in Retrofit stack across the app's screens. getServiceAsync queues callers in
 * callbacks while service is null; signIn builds a client, Retrofit and WebService from the stored
 * preferences and posts a session request. Success sets client, retrofit, service and user under
 * the lock and notifies the queue, and every failure goes through failAll, which notifies and
 * empties it.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.Model.User;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the signed-in session. The first getServiceAsync signs in with the stored url, email and
 * password; callers that arrive meanwhile wait for the same sign-in. Callbacks run on the main
 * thread, except onServiceReady for an already ready service, which runs on the caller's thread.
 */
public class MainApplication extends Application {

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callers waiting on the sign-in in progress; both outcomes empty it, so the next caller to
     * arrive starts a new attempt.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;

    public void getServiceAsync(GetServiceCallback callback) {
        OkHttpClient readyClient;
        Retrofit readyRetrofit;
        WebService readyService;
        // The fields are copied under the lock and the callback runs outside it, so the callback
        // never holds this object's monitor.
        synchronized (this) {
            if (service == null) {
                callbacks.add(callback);
                // Only the first waiting caller starts a sign-in.
                if (callbacks.size() == 1) {
                    signIn();
                }
                return;
            }
            readyClient = client;
            readyRetrofit = retrofit;
            readyService = service;
        }
        callback.onServiceReady(readyClient, readyRetrofit, readyService);
    }

    public synchronized WebService getService() {
        return service;
    }

    public synchronized User getSignedInUser() {
        return user;
    }

    /**
     * Forgets the session, so the next getServiceAsync signs in again.
     */
    public synchronized void removeService() {
        service = null;
        retrofit = null;
        client = null;
        user = null;
    }

    private void signIn() {
        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // A missing url gives the base "null/", which Retrofit rejects with
        // IllegalArgumentException, so that case also ends in failAll.
        String url = preferences.getString("url", null);
        String email = preferences.getString("email", null);
        String password = preferences.getString("password", null);

        // A fresh in-memory CookieManager per sign-in keeps any cookies the server sets on the
        // session response, and later calls through this client send them back.
        final OkHttpClient newClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager()))
                .build();
        final Retrofit newRetrofit;
        try {
            newRetrofit = new Retrofit.Builder()
                    .client(newClient)
                    .baseUrl(url + "/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
        } catch (IllegalArgumentException e) {
            // Not a usable http(s) address.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, because signIn runs inside
                    // getServiceAsync's lock; the posted failAll runs later on the main thread
                    // after that caller returns.
                    failAll();
                }
            });
            return;
        }
        final WebService newService = newRetrofit.create(WebService.class);

        // enqueue runs the request on another thread, so signIn returns at once and the lock in
        // getServiceAsync is not held during the network call.
        newService.addSession(email, password).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx answer leaves the session fields null, so the next getServiceAsync
                    // starts a new sign-in.
                    failAll();
                    return;
                }
                List<GetServiceCallback> waiting;
                synchronized (MainApplication.this) {
                    client = newClient;
                    retrofit = newRetrofit;
                    service = newService;
                    user = response.body();
                    // Copying and clearing under the lock means a caller arriving after this block
                    // sees the ready service, while the waiting ones are notified outside the
                    // lock.
                    waiting = new ArrayList<>(callbacks);
                    callbacks.clear();
                }
                for (GetServiceCallback callback : waiting) {
                    callback.onServiceReady(newClient, newRetrofit, newService);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                failAll();
            }
        });
    }

    private void failAll() {
        List<GetServiceCallback> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (GetServiceCallback callback : waiting) {
            callback.onFailure();
        }
    }
}
