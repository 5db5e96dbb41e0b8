package app.discovery

/**
 * Общие контракты обнаружения серверов.
 * Логика детерминирована и не зависит от Android.
 */
data class DiscoveredServer(
    val name: String,
    val host: String,
    val port: Int,
    val email: String?
)
