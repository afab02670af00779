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
        // The toast's view is a LinearLayout whose first child is its TextView. From Android 11 on,
        // an app that targets SDK 30 or more gets no view, and the text keeps the system font.
        val toastLayout = toast.view as LinearLayout?
        val textView = toastLayout?.getChildAt(0) as TextView?
        textView?.typeface = Typeface.createFromAsset(context.assets, "fonts/IRAN Sans.ttf")
        toast.show()
    }
}
