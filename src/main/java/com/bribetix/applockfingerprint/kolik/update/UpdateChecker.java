package com.bribetix.applockfingerprint.kolik.update;

import android.content.Context;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the update file with the app's client. The callback runs on the client's thread.
 */
public class UpdateChecker {

    public interface UpdateCallback {
        void onResponse(Call call, UpdateModel model);

        void onFailure(Call call, IOException e);
    }

    private final String url;
    private final UpdateCallback callback;

    /**
     * The context is the caller's application context; the app's shared client needs none.
     */
    public UpdateChecker(String url, UpdateCallback callback, Context context) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Requests the url. A network error, a non-success code or a body that cannot be read or parsed reaches
     * onFailure; otherwise onResponse gets the parsed model.
     */
    public void start() {
        Request request = new Request.Builder().url(url).build();
        LockApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("Unexpected code " + response.code()));
                    return;
                }
                UpdateModel model;
                try {
                    model = new Gson().fromJson(response.body().string(), UpdateModel.class);
                } catch (IOException e) {
                    callback.onFailure(call, e);
                    return;
                } catch (JsonParseException e) {
                    callback.onFailure(call, new IOException(e));
                    return;
                }
                callback.onResponse(call, model);
            }
        });
    }
}
