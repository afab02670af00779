/*
 * A text view that applies the IRAN Sans font from assets in every constructor. When it is built
 * from XML with no `textSize`, it falls back to the `normal_text_size` dimension. `makeBold` swaps
 * in the bold font file.
 */
package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

import ir.jalnomex.mp3cutter.R

class CustomTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context) : super(context) {
        // With null attrs the size fallback is skipped, so a view made in code keeps the default
        // text size.
        init(null)
    }

    private fun init(attrs: AttributeSet?) {
        val tf = Typeface.createFromAsset(context.assets, "fonts/IRAN Sans.ttf")
        setTypeface(tf)
        if (attrs != null) {
            val attrsArray = intArrayOf(
                android.R.attr.textSize
            )
            val array = context.obtainStyledAttributes(attrs, attrsArray)
            // -1 marks an absent attribute; a set size such as 14sp comes back as its pixel value,
            // and the fallback is then skipped.
            val textSize = array.getDimensionPixelSize(0, -1)
            array.recycle()
            if (textSize == -1) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.normal_text_size)
                )
            }
        }
    }

    fun makeBold() {
        val tf = Typeface.createFromAsset(context.assets, "fonts/IRANSans_Bold.ttf")
        setTypeface(tf)
    }
}
