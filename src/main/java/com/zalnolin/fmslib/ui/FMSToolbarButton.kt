/*
 * Shows an icon on an app toolbar. Setting an image resource also tags the view with a colour
 * string resource, tints the icon with SRC_IN, and replaces the layout params with LinearLayout
 * params that have a fixed height and equal start and end margins.
 */
package com.zalnolin.fmslib.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalnolin.fmslib.R
import kotlin.math.roundToInt

/**
 * A button on an app toolbar.
 *
 * @see FMSImageView
 */
class FMSToolbarButton : FMSImageView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : super(context)

    override fun setImageResource(resId: Int) {
        tag = context.resources.getString(R.string.fmsButtonColor)
        super.setImageResource(resId, PorterDuff.Mode.SRC_IN)
        // Both dimensions are rounded from pixels, and the new params assume the button sits in a
        // LinearLayout; the width wraps the icon.
        val buttonHeight: Int = context.resources.getDimension(R.dimen.fmsToolbarButtonHeight).roundToInt()
        val buttonMargin: Int = context.resources.getDimension(R.dimen.fmsToolbarButtonMargin).roundToInt()
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight)
        lp.marginStart = buttonMargin
        lp.marginEnd = buttonMargin
        layoutParams = lp
        isClickable = true
    }
}
