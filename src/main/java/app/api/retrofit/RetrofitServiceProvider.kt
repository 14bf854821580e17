/*
 * Builds a single Retrofit instance from the given base URL, Gson builder and OkHttp builder, and
 * uses it to create API interface implementations. Every call goes through
 * ResultCallAdapterFactory with RetrofitErrorMapper.
 */
package app.api.retrofit

import app.api.ServiceLocator
import app.api.error.RetrofitErrorMapper
import app.api.result.ResultCallAdapter
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitServiceProvider(
    val serverUrl: String,
    val gson: GsonBuilder,
    val client: OkHttpClient.Builder
) : ServiceLocator {

    /**
     * The builders are only built here on first use, so changes made to them after the first
     * getService call have no effect. Retrofit rejects a base URL whose path does not end in "/".
     */
    private val retrofit: Retrofit by lazy {

        val builder = Retrofit.Builder()

        return@lazy builder
            .baseUrl(serverUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create(gson.create()))
            .addCallAdapterFactory(ResultCallAdapter.ResultCallAdapterFactory(RetrofitErrorMapper()))
            .build()
    }

    override fun <T> getService(type: Class<T>): T? {
        return retrofit.create(type)
    }
}
