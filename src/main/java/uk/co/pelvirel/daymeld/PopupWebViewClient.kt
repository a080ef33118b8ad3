/*
 * Each time a page starts loading in the attached view, the same URL is also loaded into the
 * activity's main web view.
 */
package uk.co.pelvirel.daymeld

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        activity.binding.webView.loadUrl(url)
    }
}
