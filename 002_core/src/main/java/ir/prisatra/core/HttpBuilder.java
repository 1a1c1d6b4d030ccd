/*
 * Builds a new Retrofit client for one base URL on each call, with Gson converting request and
 * response bodies.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class HttpBuilder {

    @NonNull
    static Retrofit getRetrofit(@NonNull String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
