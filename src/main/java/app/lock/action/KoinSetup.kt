/*
 * Configures a Koin application for the SDK. It binds the Android context, registers every module
 * in allModules and adds an overriding module, so the DonkeyConfig passed in replaces any config
 * singleton those modules declare.
 */
package app.lock.action

import android.content.Context
import app.connection.di.allModules
import bike.donkey.lockkit.DonkeyConfig
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.dsl.module

internal class KoinSetup(
    private val context: Context,
    private val config: DonkeyConfig,
) : Function1<KoinApplication, Unit> {

    override operator fun invoke(koinApplication: KoinApplication) {
        koinApplication.androidContext(context)
        val modules = allModules.toMutableList()
        modules.add(module(override = true) {
            single { config }
        })
        koinApplication.modules(modules)
    }
}
