/*
 * Resolves an app package name or a provider code to a Provider record. A built-in catalog merges
 * adapter-backed and discovery-only providers and is indexed by lowercase package. The Context
 * overloads ask RemoteProviderRegistry first and only then fall back to the catalog.
 */
package id.lanletec.bridge.notification

import android.content.Context
import id.lanletec.bridge.notification.adapters.ProviderAdapters

/** Central lookup from package name or provider code to financial provider. */
object ProviderRegistry {
    enum class Type { BANK, DIGITAL_BANK, EWALLET }

    data class Provider(
        val code: String,
        val displayName: String,
        val type: Type,
        val packages: Set<String> = emptySet(),
    )

    /**
     * Type is derived from the code rather than read from the adapter, so any code not listed in
     * typeForCode becomes BANK.
     */
    private val adapterProviders: List<Provider> = ProviderAdapters.all.map { adapter ->
        Provider(
            code = adapter.code,
            displayName = adapter.displayName,
            type = typeForCode(adapter.code),
            packages = adapter.packages,
        )
    }

    /**
     * These entries have no packages, so all() and providerByCode can return them but byPackage
     * never does.
     */
    private val discoveryOnlyProviders = listOf(
        Provider("BTN", "Bank BTN", Type.BANK),
        Provider("PERMATA", "PermataBank", Type.BANK),
        Provider("OCBC", "OCBC Indonesia", Type.BANK),
        Provider("DANAMON", "Bank Danamon", Type.BANK),
        Provider("MAYBANK", "Maybank Indonesia", Type.BANK),
        Provider("MEGA", "Bank Mega", Type.BANK),
        Provider("PANIN", "PaninBank", Type.BANK),
        Provider("SEABANK", "SeaBank", Type.DIGITAL_BANK),
        Provider("NEO", "Bank Neo Commerce", Type.DIGITAL_BANK),
        Provider("ALLO", "Allo Bank", Type.DIGITAL_BANK),
        Provider("SAQU", "Bank Saqu", Type.DIGITAL_BANK),
        Provider("SUPERBANK", "Superbank", Type.DIGITAL_BANK),
    )

    /**
     * distinctBy keeps the first entry for each code, case-sensitively, so an adapter provider
     * wins over a discovery-only one with the same code.
     */
    private val catalog: List<Provider> = (adapterProviders + discoveryOnlyProviders).distinctBy { it.code }

    private val byPackage: Map<String, Provider> = buildMap {
        // If two providers list the same package, the one later in catalog overwrites the earlier.
        catalog.forEach { provider -> provider.packages.forEach { put(it.lowercase(), provider) } }
    }

    /** Remote registry entries take precedence over the built-in catalog. */
    fun fromPackage(context: Context, packageName: String): Provider? {
        val normalized = packageName.trim().lowercase()
        if (normalized.isBlank()) return null
        RemoteProviderRegistry.fromPackage(context, normalized)?.let { entry ->
            return Provider(entry.code, entry.displayName, typeForCode(entry.code), entry.packages)
        }
        // A verified code goes through the Context overload, so the remote registry is consulted a
        // second time, now by code.
        return byPackage[normalized]
            ?: ProviderVerificationRegistry.verifiedCodeForPackage(normalized)?.let { providerByCode(context, it) }
    }

    /**
     * Unlike the Context overload, this has no blank check and never consults the remote registry.
     */
    fun fromPackage(packageName: String): Provider? {
        val normalized = packageName.trim().lowercase()
        return byPackage[normalized]
            ?: ProviderVerificationRegistry.verifiedCodeForPackage(normalized)?.let { providerByCode(it) }
    }

    fun all(): List<Provider> = catalog
    fun supportedCodes(): List<String> = catalog.map { it.code }
    /**
     * Returns the first match, so " btn " finds the BTN entry.
     */
    fun providerByCode(code: String): Provider? = catalog.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    fun providerByCode(context: Context, code: String): Provider? {
        val normalized = code.trim().uppercase()
        RemoteProviderRegistry.byCode(context, normalized)?.let { entry ->
            return Provider(entry.code, entry.displayName, typeForCode(entry.code), entry.packages)
        }
        return providerByCode(normalized)
    }

    fun hasAdapter(provider: Provider): Boolean = ProviderAdapters.byCode(provider.code) != null

    /**
     * For example, " gopay" normalizes to GOPAY and yields EWALLET.
     */
    private fun typeForCode(code: String): Type = when (code.trim().uppercase()) {
        "OVO", "DANA", "GOPAY", "SHOPEEPAY", "LINKAJA" -> Type.EWALLET
        "JENIUS", "SUPERBANK", "SEABANK", "BLU", "NEO", "ALLO", "SAQU", "JAGO" -> Type.DIGITAL_BANK
        else -> Type.BANK
    }
}
