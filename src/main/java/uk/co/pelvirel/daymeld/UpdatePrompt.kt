package uk.co.pelvirel.daymeld

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.pelvirel.daymeld.databinding.DialogUpdateProgressBinding
import uk.co.pelvirel.daymeld.update.AppUpdateCheckResult
import uk.co.pelvirel.daymeld.update.AppUpdateInfo
import uk.co.pelvirel.daymeld.update.AppUpdateManager

/**
 * Checks the release feed; an update found at start shows the update overlay.
 */
internal fun MainActivity.checkForUpdates(fromSettings: Boolean = false) {
    lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) { AppUpdateManager(this@checkForUpdates).check() }
        availableUpdate = (result as? AppUpdateCheckResult.Available)?.info
        if (!fromSettings) availableUpdate?.let(::showUpdateOverlay)
        refreshSettingsIfVisible()
    }
}

private fun MainActivity.showUpdateOverlay(info: AppUpdateInfo) {
    binding.updateDialogTitle.setText(R.string.updates_available_title)
    binding.updateDialogMessage.text = listOf(info.displayVersion, info.summary)
        .plus(info.releaseNotes.map { "• $it" })
        .plus(info.publishedDisplay)
        .filter { it.isNotBlank() }
        .joinToString("\n")
    binding.updateProgressBar.visibility = View.GONE
    binding.updateProgressDetail.visibility = View.GONE
    binding.updateDownloadButton.isEnabled = true
    binding.updateLaterButton.visibility = if (info.forceUpdate) View.GONE else View.VISIBLE
    binding.updateDownloadButton.setOnClickListener { startUpdateDownload(info, fromSettings = false) }
    binding.updateLaterButton.setOnClickListener { binding.updateDialogOverlay.visibility = View.GONE }
    binding.updateOpenDownloadsButton.setOnClickListener {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.publicPageUrl)))
    }
    binding.updateDialogOverlay.visibility = View.VISIBLE
}

/**
 * Downloads the update with its progress in the overlay, or in the progress dialog when the
 * settings screen started it, then hands it to the installer.
 */
internal fun MainActivity.startUpdateDownload(info: AppUpdateInfo, fromSettings: Boolean) {
    val manager = AppUpdateManager(this)
    var cancelled = false
    var dialog: AlertDialog? = null
    val progressBar: LinearProgressIndicator
    val detail: TextView
    if (fromSettings) {
        val progress = DialogUpdateProgressBinding.inflate(layoutInflater)
        progress.updateProgressMessage.text = getString(R.string.updates_progress_message, info.displayVersion)
        progressBar = progress.updateProgressBar
        detail = progress.updateProgressDetail
        dialog = AlertDialog.Builder(this)
            .setView(progress.root)
            .setCancelable(false)
            .setNegativeButton(R.string.updates_progress_cancel) { _, _ -> cancelled = true }
            .show()
    } else {
        progressBar = binding.updateProgressBar
        detail = binding.updateProgressDetail
        binding.updateDownloadButton.isEnabled = false
        binding.updateProgressBar.visibility = View.VISIBLE
        binding.updateProgressDetail.visibility = View.VISIBLE
    }
    progressBar.isIndeterminate = info.sizeBytes <= 0L
    progressBar.setProgressCompat(0, false)
    detail.text = ""
    lifecycleScope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                manager.download(info, { done, total ->
                    runOnUiThread {
                        if (total > 0L) {
                            progressBar.setProgressCompat((done * 100 / total).toInt(), false)
                            detail.text = "${Formatter.formatShortFileSize(this@startUpdateDownload, done)} / " +
                                Formatter.formatShortFileSize(this@startUpdateDownload, total)
                        } else {
                            detail.text = getString(R.string.updates_downloading_unknown, Formatter.formatShortFileSize(this@startUpdateDownload, done))
                        }
                    }
                }, { cancelled })
            }
        }
        dialog?.dismiss()
        binding.updateDownloadButton.isEnabled = true
        result.onSuccess { apk ->
            detail.setText(R.string.updates_installing)
            installUpdate(manager, apk)
        }.onFailure { error ->
            val message = error.message ?: error.javaClass.simpleName
            manager.setStatus(message)
            detail.text = message
            Toast.makeText(this@startUpdateDownload, message, Toast.LENGTH_LONG).show()
        }
        refreshSettingsIfVisible()
    }
}

private fun MainActivity.installUpdate(manager: AppUpdateManager, apk: File) {
    if (!manager.canInstallPackages()) {
        AlertDialog.Builder(this)
            .setTitle(R.string.updates_installer_permission_title)
            .setMessage(R.string.updates_installer_permission_body)
            .setPositiveButton(R.string.updates_open_permission_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }
            .setNegativeButton(R.string.updates_progress_cancel) { _, _ ->
                manager.setStatus(getString(R.string.updates_installer_cancelled))
            }
            .show()
        return
    }
    manager.install(this, apk)
    manager.setStatus(getString(R.string.updates_installer_opened))
}
