/*
 * Provides an OkHttpClient.Builder whose connect, read and write timeouts are BuildConfig integers
 * widened to Long and taken as seconds; callers receive the unbuilt builder and can still change
 * it.
 */
package app.connection.di

import bike.donkey.lockkit.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OkHttpBuilderDefinition {
    val instance: Scope.(DefinitionParameters) -> OkHttpClient.Builder = {
        OkHttpClient.Builder()
            .connectTimeout(BuildConfig.CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(BuildConfig.READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .writeTimeout(BuildConfig.WRITE_TIMEOUT.toLong(), TimeUnit.SECONDS)
    }

}
