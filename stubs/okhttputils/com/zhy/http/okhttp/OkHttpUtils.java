/*
 * Stand-in for com.zhy:okhttputils, which no registry here serves: only the members that the SDK
 * calls, handing the work on to okhttp3. The response is parsed on OkHttp's thread and the
 * callback's onResponse/onError are delivered on the main thread, as on a phone.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpClient client = new OkHttpClient();

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static class RequestBuilder {
        private final boolean post;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private MultipartBody.Builder multipart;

        RequestBuilder(boolean post) {
            this.post = post;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder addFile(String name, String fileName, File file) {
            if (multipart == null) {
                multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            }
            multipart.addFormDataPart(name, fileName, RequestBody.create(MediaType.get("application/octet-stream"), file));
            return this;
        }

        public RequestCall build() {
            Request.Builder request = new Request.Builder().url(url);
            if (post && multipart != null) {
                params.forEach(multipart::addFormDataPart);
                request.post(multipart.build());
            } else if (post) {
                FormBody.Builder form = new FormBody.Builder();
                params.forEach(form::add);
                request.post(form.build());
            }
            return new RequestCall(request.build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /** Sends the request; a null callback sends it and ignores the answer. */
        public <T> void execute(final Callback<T> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (callback == null) {
                            return;
                        }
                        if (!r.isSuccessful()) {
                            throw new IOException("request failed, response's code is " + r.code());
                        }
                        T result = callback.parseNetworkResponse(r, 0);
                        main.post(() -> callback.onResponse(result, 0));
                    } catch (Exception e) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
