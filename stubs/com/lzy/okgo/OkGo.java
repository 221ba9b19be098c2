// Replaces OkGo, which no reachable registry serves: hands on to okhttp3, callbacks on the main thread.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.*;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();

    public static <T> Request<T> get(String url) {
        return new Request<>(url, null);
    }

    public static <T> Request<T> post(String url) {
        return new Request<>(url, new FormBody.Builder());
    }

    public static class Request<T> {
        private final HttpUrl.Builder url;
        private final FormBody.Builder form;

        Request(String url, FormBody.Builder form) {
            this.url = HttpUrl.get(url).newBuilder();
            this.form = form;
        }

        public Request<T> params(String name, String value) {
            if (form == null) {
                url.addQueryParameter(name, value);
            } else {
                form.add(name, value);
            }
            return this;
        }

        public void execute(AbsCallback<T> callback) {
            okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url.build());
            client.newCall((form == null ? request : request.post(form.build())).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A failure reaches onError with a null body and no exception in this stub,
                    // whereas OkGo's error Response carries the exception.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(new Response<>(null)));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    try (response) {
                        T body = callback.convertResponse(response);
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new Response<>(body)));
                    } catch (Throwable e) {
                        onFailure(call, new IOException(e));
                    }
                }
            });
        }
    }
}
