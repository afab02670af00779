package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object CustomToast {
    @JvmOverloads
    fun show(context: Context, text: String, length: Int = Toast.LENGTH_SHORT) {
        val toast = Toast.makeText(context, text, length)
        // Assumes the toast's view is a LinearLayout whose first child is its TextView; otherwise
        // the casts throw.
        val toastLayout = toast.view as LinearLayout
        val textView = toastLayout.getChildAt(0) as TextView
        textView.typeface = Typeface.createFromAsset(context.assets, "fonts/IRAN Sans.ttf")
        toast.show()
    }
}
