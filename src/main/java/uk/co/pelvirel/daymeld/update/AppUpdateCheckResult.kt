/*
 * Four outcomes of an update check; only Available and Error carry data, while UpToDate and
 * Disabled are singletons.
 */
package uk.co.pelvirel.daymeld.update

sealed class AppUpdateCheckResult {
    object UpToDate : AppUpdateCheckResult()
    object Disabled : AppUpdateCheckResult()
    data class Available(val info: AppUpdateInfo) : AppUpdateCheckResult()
    data class Error(val message: String) : AppUpdateCheckResult()
}
