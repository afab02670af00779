/*
 * Keeps a launch count in the "apprater" preferences and shows the rate dialog from the fifth
 * counted launch on. "Rate now" sets "rated", which stops all counting, and opens the store page.
 */
package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AlertDialog

import ir.jalnomex.mp3cutter.R

/**
 * Counts the app's starts and, once they reach LAUNCHES_UNTIL_PROMPT, asks the user to rate the app
 * until they do.
 */
class AppRater {
    companion object {
        const val LAUNCHES_UNTIL_PROMPT = 5
    }

    fun launch(context: Context) {
        val prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        if (prefs.getBoolean("rated", false)) {
            return
        }
        val launchCount = prefs.getInt("launch_count", 0) + 1
        prefs.edit().putInt("launch_count", launchCount).apply()
        // Because of >=, a dialog closed without a button asks again on every later launch;
        // "later" resets the count, so the next dialog comes five launches afterwards.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, prefs)
        }
    }

    private fun showRateDialog(context: Context, prefs: SharedPreferences) {
        AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now) { _, _ ->
                    prefs.edit().putBoolean("rated", true).apply()
                    context.openUrl("market://details?id=" + context.packageName)
                }
                // later: the count starts again
                .setNegativeButton(R.string.rate_later) { _, _ -> prefs.edit().putInt("launch_count", 0).apply() }
                .show()
    }
}
