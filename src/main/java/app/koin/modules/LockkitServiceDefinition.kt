package app.koin.modules

import app.koin.LockKitCore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Singleton definition of [LockKitCore]: DonkeyConfig is required, the
 * other dependencies are resolved optionally (null when not registered).
 */
object LockkitServiceDefinition : (Scope, DefinitionParameters) -> LockKitCore {
    /**
     * Resolution fails if DonkeyConfig is not registered. Any other missing dependency is passed
     * as null, and parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LockKitCore =
        LockKitCore(
            config = scope.get(),
            manager = scope.getOrNull(),
            keyRepositoryHolder = scope.getOrNull(),
            authSync = scope.getOrNull(),
            unlockService = scope.getOrNull(),
            componentInitializer = scope.getOrNull(),
        )
}
