// Part of the host, not of the app: what Android does for an app process that Robolectric leaves
// out. Android starts the manifest's content providers (WorkManager's and Firebase's start-up)
// when the process starts; Robolectric starts a provider only when something queries it.
package uk.co.pelvirel.daymeld.host

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import org.robolectric.Robolectric

object AndroidHost {
    /**
     * Starts every provider of the manifest, in initOrder, as a new app process does. The JVM
     * outlives a Robolectric application, so the process-wide instances of the one before (the
     * start-up library's, WorkManager's and its constraint trackers', FileProvider's paths) are
     * cleared first, as a new process would have none.
     */
    fun startProcess(context: Context) {
        // Cleared before any provider starts, because the providers' start-up fills these fields
        // again and would otherwise find the previous application's instances.
        listOf(
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            Trackers::class.java to "sInstance",
        ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val providers = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            .providers.orEmpty()
            .sortedByDescending { it.initOrder }
        providers.forEach { provider ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<android.content.ContentProvider>
            // The ProviderInfo is passed on so the provider gets the manifest's authority and
            // attributes, not defaults.
            Robolectric.buildContentProvider(type).create(provider)
        }
    }
}
