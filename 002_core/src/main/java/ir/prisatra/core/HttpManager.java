/*
 * Fetches the Config asynchronously from one fixed base URL. Each call builds a Retrofit proxy of
 * HttpAPIs through HttpBuilder and enqueues the caller's callback on it.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import retrofit2.Callback;

final class HttpManager {
    private static final String BASE_HTTP_URL_SWITCH = "https://connect.voipservice.example/v1/";

    /**
     * The callback gets the success or failure result from Retrofit. Nothing is cached, so each
     * call makes a new request.
     */
    static void getPrisatraConfig(@NonNull Callback<Config> configCallback) {
        getHttpAPIs().getPrisatraConfig().enqueue(configCallback);
    }

    @NonNull
    private static HttpAPIs getHttpAPIs() {
        return HttpBuilder.getRetrofit(BASE_HTTP_URL_SWITCH).create(HttpAPIs.class);
    }
}
