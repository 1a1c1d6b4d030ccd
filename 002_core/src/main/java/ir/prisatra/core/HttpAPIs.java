/*
 * Retrofit declaration of a single GET request that returns the Config settings.
 */
package ir.prisatra.core;

import retrofit2.http.GET;

interface HttpAPIs {

    @GET("https://connect.provider.example/v1/get.php")
    retrofit2.Call<Config> getPrisatraConfig();
}
