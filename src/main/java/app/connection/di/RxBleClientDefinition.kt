/*
 * Each call of this lambda creates an RxBleClient from the Context bound in the Koin scope.
 */
package app.connection.di

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RxBleClientDefinition {
    val instance: Scope.(DefinitionParameters) -> RxBleClient = {
        RxBleClient.create(get<Context>())
    }
}
