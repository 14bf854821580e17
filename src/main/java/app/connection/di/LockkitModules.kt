/*
 * Declares the Koin modules that wire Lockkit: coreModule holds Bluetooth, time-state, key,
 * location and initializer bindings, lockConfigModule pairs DonkeyConfig with a LockController
 * definition, and allModules combines coreModule with a storage and network module. Each binding
 * hands construction to a definition object, so this file only chooses lifetime, qualifier and
 * extra bound types: single builds one cached instance per container, and factory builds a new one
 * on each lookup. Named qualifiers keep the two SharedPreferences factories, the HTTP builder and
 * the network client apart from other bindings of the same types. allModules does not contain
 * lockConfigModule.
 */
package app.connection.di

import android.content.SharedPreferences
import app.lock.action.LockController
import app.api.ServiceLocator
import app.api.service.SdkApi
import app.callbacks.Initializer
import bike.donkey.lockkit.detection.EmulatorDetector
import app.model.LockkitMarker
import app.resources.StringProvider
import app.resources.StringResolver
import app.util.Sentinel
import app.database.RealmProvider
import app.connection.info.Clock
import app.connection.info.Connectable
import app.connection.info.ConnectivityState
import key.refresh.EKeyRepository
import key.refresh.KeyExpiryChecker
import app.keystore.KeyStore
import app.keystore.LockSession
import app.connection.location.LocationSource
import app.lock.BluetoothState
import lock.ble.LockScanner
import app.lock.connection.LockConnection
import bike.donkey.lockkit.DonkeyConfig
import com.google.gson.GsonBuilder
import com.polidea.rxandroidble2.RxBleClient
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/** Core Lockkit dependencies. */
val coreModule: Module = module {
    single<StringResolver>(definition = StringResolverDefinition.instance)
    single<StringProvider>(definition = StringProviderDefinition.instance)
    single<BluetoothState>(definition = BluetoothStateDefinition.instance)

    // Factory, so each lookup builds a new RxBleClient, while LockScanner on the next line is
    // created once per container.
    factory<RxBleClient>(definition = RxBleClientDefinition.instance)
    single<LockScanner>(definition = LockScannerDefinition.instance)

    // Also a factory, so each resolution yields a separate LockConnection object.
    factory<LockConnection>(definition = ConnectionFactory)

    single<Sentinel>(definition = SentinelDefinition)

    // This qualifier must match the one TimeStateHolderDefinition passes to named(), or the
    // InfoRepository cannot find its preferences.
    factory<SharedPreferences>(named("lockkit-time-state-id"), definition = TimeStatePrefsDefinition)

    // bind adds LockkitMarker as a second type for this same singleton; the KeyStore and
    // LockSession bindings do the same.
    single<Connectable>(definition = TimeStateHolderDefinition) bind LockkitMarker::class

    single<Clock>(definition = TimeProviderDefinition.instance)
    single<EmulatorDetector>(definition = EmulatorDetectorDefinition.instance)
    single<ConnectivityState>(definition = ConnectivityStateDefinition.instance)

    single<KeyStore>(definition = KeyStoreDefinition.instance) bind LockkitMarker::class
    single<EKeyRepository>(definition = LockRepositoryDefinition.instance)
    single<LocationSource>(definition = LocationSourceDefinition.instance)
    single<Initializer>(definition = LockServiceDefinition.instance)
}

/**
 * This is the only module defining DonkeyConfig, which LockControllerDefinition requires.
 */
val lockConfigModule: Module = module {
    single<DonkeyConfig>(definition = DonkeyConfigDefinition)
    single<LockController>(definition = LockControllerDefinition)
}

/** Lockkit Koin modules: the core module and a module with storage and network dependencies. */
val allModules: List<Module> = mutableListOf(
    coreModule,
    module {
        single<RealmProvider>(definition = RealmProviderDefinition.instance)

        factory<SharedPreferences>(named("lockkit-sdk-state-id"), definition = SdkStatePrefsDefinition.instance)

        single<LockSession>(definition = LockSessionDefinition.instance) bind LockkitMarker::class
        single<KeyExpiryChecker>(definition = KeyExpiryCheckerDefinition.instance)
        single<GsonBuilder>(definition = GsonBuilderDefinition.instance)

        // The builder and the network client are reached only by these exact qualifier names.
        single<OkHttpClient.Builder>(named("coroutines_http_client"), definition = OkHttpBuilderDefinition.instance)
        single<ServiceLocator>(named("coroutines_network_client"), definition = NetworkClientDefinition.instance)
        factory<SdkApi>(definition = SdkApiDefinition.instance)

        // lockConfigModule also registers a LockController, through a different definition;
        // allModules itself carries only this one.
        single<LockController>(definition = DefaultLockControllerDefinition.instance)
    },
)
