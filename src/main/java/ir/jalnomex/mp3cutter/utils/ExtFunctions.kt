/*
 * Opens a URL in whichever app handles ACTION_VIEW for it. If no app handles it or the launch
 * throws, the error is only logged.
 */
package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

fun Context.openUrl(url: String) {
    val browserIntent = Intent(Intent.ACTION_VIEW)
    browserIntent.data = Uri.parse(url)
    try {
        this.startActivity(browserIntent)
    } catch (e: Exception) {
        Log.e("ExtFunctions open url: ", e.message.toString())
    }
}
