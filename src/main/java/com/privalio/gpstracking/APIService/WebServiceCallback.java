/*
 * Adapts Retrofit's Callback so subclasses handle only a successful response, while non-2xx
 * responses and transport failures become a short toast shown with the stored context.
 */
package com.privalio.gpstracking.APIService;

import android.content.Context;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes successful responses to onSuccess. Any other response, or a failed call, only shows a
 * toast.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful is true for HTTP codes 200 to 299, so a 404, for example, ends in the toast
        // with its code.
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            Toast.makeText(context, "Erro do servidor: " + response.code(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, "Falha de conexão: " + t.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
