/*
 * Builds a dialog from one layout whose title, message, custom view and button containers start
 * hidden and are revealed depending on the content and the chosen style. The init block fills in
 * the title and message at construction, while buttons are laid out only in show(), or again when
 * an added action changes state while the dialog is showing. Each FMSAlertAction is bound to this
 * controller in addAction, which is how isEnabled changes reach actionDidChangeState. Callers add
 * actions before show(), since the action list decides which button container, how many buttons
 * and which separators appear.
 */
package com.zalnolin.fmslib.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSDevice
import com.zalnolin.fmslib.R

/**
 * Alert dialog which can display a title, message, a number of buttons,
 * and/or a custom view.
 * FMSAlertControllerStyleBottomActionSheet places the buttons stacked vertically
 * at the bottom of the screen.
 *
 * @property preferredStyle ActionSheet, BottomActionSheet or Alert style. With BottomActionSheet
 *                all actions are stacked vertically under the main dialog view.
 */
class FMSAlertController(context: Context, internal var title: String?, internal var message: String,
                         internal var customView: View?,
                         internal var preferredStyle: FMSAlertControllerStyle):
        Dialog(context, R.style.FMSDialogStyleWhite) {

    /**
     * Order of addition decides the button slot each action takes; only the first five (bottom
     * sheet) or four (vertical sheet) are shown.
     */
    internal var actions: ArrayList<FMSAlertAction> = ArrayList()
    /**
     * The style of AlertAction it handles.
     *
     * @property FMSAlertControllerStyleActionSheet Dialog that appears in middle of window with title, message, and buttons stacked vertically.
     * @property FMSAlertControllerStyleBottomActionSheet Display same as ActionSheetStyle, but on bottom of screen.
     * @property FMSAlertControllerStyleAlert An alert whose buttons are laid out horizontally, like a typical
     * Android alert dialog, when it has exactly two actions.
     */
    enum class FMSAlertControllerStyle {
        FMSAlertControllerStyleActionSheet,
        FMSAlertControllerStyleBottomActionSheet,
        FMSAlertControllerStyleAlert
    }

    /**
     * Both button containers are hidden here because the choice between vertical and horizontal
     * buttons depends on actions not yet added; updateButtonStates reveals one of them.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fms_ios_styled_dialog_layout)

        val horizontalBtnContainer = findViewById<View>(R.id.horizontalBtnContainer)
        horizontalBtnContainer.visibility = View.GONE
        val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
        verticalBtnContainer.visibility = View.GONE
        val tvTitle: TextView = findViewById(R.id.tv_title)
        if (!title.isNullOrEmpty()) {
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }
        val tvMessage: TextView = findViewById(R.id.tv_message)
        // An empty message hides the message view, which is what the custom-view constructor
        // relies on by passing "".
        if (message != "") {
            tvMessage.text = message

            // With no title the message takes the title's role: the message's existing left margin
            // is reused on all four sides and as padding, so a 20px left margin becomes 20px
            // margins and 20px padding all round, and the text grows to the title size.
            if (tvTitle.visibility == View.GONE) {
                // Set margins so that the message is placed in the center of the dialog:
                val params = tvMessage.layoutParams as LinearLayout.LayoutParams
                val margin = params.leftMargin
                params.setMargins(margin, margin, margin, margin)
                tvMessage.layoutParams = params

                tvMessage.setPadding(margin, margin, margin, margin)
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.resources.getDimension(R.dimen.fmsAlertControllerTitleTextSize))
            }
        } else {
            tvMessage.visibility = View.GONE
        }
    }

    /**
     * Resource ids are resolved to strings through the given context before delegating, so both
     * ids must refer to string resources.
     */
    constructor(context: Context, titleResource: Int, messageResource: Int,
                customView: View?,
                preferredStyle: FMSAlertControllerStyle)
            : this(context, title = context.resources.getString(titleResource),
            message = context.resources.getString(messageResource), customView = customView,
            preferredStyle = preferredStyle)

    constructor(context: Context, titleResource: Int, messageResource: Int,
                preferredStyle: FMSAlertControllerStyle): this(context, titleResource, messageResource,
            customView = null, preferredStyle = preferredStyle)

    /**
     * Passes an empty message, so a dialog built this way shows only the optional title and the
     * custom view above its buttons.
     */
    constructor(context: Context, title: String?,
                customView: View,
                preferredStyle: FMSAlertControllerStyle): this(context, title, "", customView,
            preferredStyle)

    constructor(context: Context, title: String?,
                message: String,
                preferredStyle: FMSAlertControllerStyle): this(context, title, message,
            customView = null, preferredStyle = preferredStyle)


    /**
     * Add an action to handle to the controller.
     *
     * @param action The action tappable by the user.
     */
    fun addAction(action: FMSAlertAction) {
        actions.add(action)
        // This back-reference lets a later isEnabled change call actionDidChangeState; adding an
        // action by itself does not relabel any buttons.
        action.alertController = this
    }

    // Whenever an action changes state it invokes this update method.
    fun actionDidChangeState(action: FMSAlertAction) {
        // Actions are only ever added, so running this again just re-applies the settings to
        // buttons that are already visible. Before show, show() applies the states itself.
        if (isShowing) {
            updateButtonStates()
        }
    }

    /**
     * The button keeps its action in the tag, so the click listener reads the action from the view
     * it receives rather than from the captured parameter.
     */
    private fun setButtonStateForAction(button: Button, action: FMSAlertAction) {
        button.text = action.title
        button.tag = action
        if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
                button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(),
                        R.color.fmsDestructiveDialogBtnColor))
        } else if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
            button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(),
                    R.color.fmsCancelDialogBtnColor))
            button.setTypeface(null, Typeface.BOLD)
        } else {
            button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDefaultDialogBtnColor))
        }

        if (action.isEnabled) {
            // A tap runs the handler, if there is one, and then always dismisses the dialog, so a
            // null handler gives a plain dismiss button.
            button.setOnClickListener(View.OnClickListener { view ->
                val action = view.tag as FMSAlertAction
                val handler = action.handler
                handler?.handler(action)
                dismiss()
            })
        } else {
            // Removing the listener makes taps do nothing, and the grey text colour set here
            // overrides whatever style colour was set above.
            button.setOnClickListener(null)
            button.setTextColor(0x50979797)
        }
    }

    /**
     * Picks one of three layouts: the bottom sheet for the BottomActionSheet style, vertical
     * buttons for ActionSheet or for any action count other than two, and two side-by-side buttons
     * otherwise.
     */
    private fun updateButtonStates() {
        // The window is anchored to the bottom, the root stretched to the full screen width and
        // the main panel inset 15dp on each side.
        if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet) {
            val params = window.attributes
            params.gravity = Gravity.BOTTOM
            window.attributes = params

            val verticalContainer = findViewById<View>(R.id.verticalBtnContainer)
            val mainLinearLayout = findViewById<View>(R.id.main_linear_layout)
            val rootLayout = findViewById<View>(R.id.main_layout)

            val displayMetrics = context.resources.displayMetrics
            val rootParams = rootLayout.layoutParams
            rootParams.width = displayMetrics.widthPixels
            rootLayout.layoutParams = rootParams

            var mainParams = mainLinearLayout.layoutParams as RelativeLayout.LayoutParams
            mainParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
            mainParams.setMarginEnd(FMSDevice.dpToPx(context, 15f))
            mainParams.setMarginStart(FMSDevice.dpToPx(context, 15f))
            mainLinearLayout.layoutParams = mainParams

            // Separator slots 0 and 4 are null, so the first button and the fifth button never
            // reveal a separator.
            val buttons = arrayOf(
                findViewById<Button>(R.id.button_0), findViewById<Button>(R.id.button_1), findViewById<Button>(R.id.button_2),
                findViewById<Button>(R.id.button_3), findViewById<Button>(R.id.button_4))
            // Only showing separators 1, 2, and 3
            val separators = arrayOf(null, findViewById<View>(R.id.separator1),
                    findViewById<View>(R.id.separator2), findViewById<View>(R.id.separator3), null)
            var buttonCount = actions.size
            if (buttonCount > buttons.size) {
                buttonCount = buttons.size
            }
            // Only the last shown action is special-cased. For three actions ending in Cancel,
            // actions 0 and 1 use button_0 and button_1 (revealing separator1 for the second),
            // while the Cancel action moves to button_4 with no separator and 15dp top and bottom
            // margins; if the last action is not Cancel, the container gets a 15dp bottom margin
            // instead.
            for (i in 0 until buttonCount) {
                // A trailing cancel action gets top and bottom margins on its button;
                // otherwise the container gets a bottom margin.
                if (i == buttonCount - 1) {
                    when (actions[i].style) {
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel -> {
                            // The cancel action always uses the last button, without a separator.
                            buttons[i] = buttons.last()
                            separators[i] = null
                            var buttonParams = buttons[i].layoutParams as LinearLayout.LayoutParams
                            buttonParams.bottomMargin = FMSDevice.dpToPx(context, 15f)
                            buttonParams.topMargin = FMSDevice.dpToPx(context, 15f)
                            buttons.get(i).layoutParams = buttonParams
                        }
                        else -> {
                            var containerParams = verticalContainer.layoutParams as LinearLayout.LayoutParams
                            containerParams.bottomMargin = FMSDevice.dpToPx(context, 15f)
                            verticalContainer.layoutParams = containerParams
                        }
                    }
                }
                val button = buttons[i]
                val separator = separators[i]
                val action = actions[i]

                setButtonStateForAction(button, action)
                button.visibility = View.VISIBLE
                separator?.visibility = View.VISIBLE
            }

            setCanceledOnTouchOutside(true)

            verticalContainer.visibility = View.VISIBLE
            // The dialog background moves from the main panel to the button container, and the
            // main panel becomes transparent.
            verticalContainer.background = ContextCompat.getDrawable(context, R.drawable.fms_ios_styled_dialog_bg)
            mainLinearLayout.setBackgroundResource(android.R.color.transparent)
        } else if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet || actions.size != 2) {

            // Up to four actions fill button_0 to button_3 in order, each revealing the separator
            // with the same index; six actions, for example, show only the first four.
            val buttons = arrayOf(
                findViewById<Button>(R.id.button_0), findViewById<Button>(R.id.button_1),
                findViewById<Button>(R.id.button_2), findViewById<Button>(R.id.button_3))
            val separators = arrayOf(findViewById<View>(R.id.separator0), findViewById<View>(R.id.separator1),
                findViewById<View>(R.id.separator2), findViewById<View>(R.id.separator3))
            var buttonCount = actions.size
            if (buttonCount > buttons.size) {
                buttonCount = buttons.size
            }
            for (i in 0 until buttonCount) {
                val button = buttons[i]
                val separator = separators[i]
                val action = actions[i]

                setButtonStateForAction(button, action)
                button.visibility = View.VISIBLE
                separator.visibility = View.VISIBLE
            }

            setCanceledOnTouchOutside(true)

            val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)

            verticalBtnContainer.visibility = View.VISIBLE
        } else {
            // Reached only for the Alert style with exactly two actions, so indexes 0 and 1 are
            // always valid; the horizontal buttons are labelled but their visibility is left as
            // the layout defines it.
            val buttons = arrayOf(
                findViewById<Button>(R.id.button_0_horizontal), findViewById<Button>(R.id.button_1_horizontal))

            for (i in 0..1) {
                val button = buttons[i]
                val action = actions[i]

                setButtonStateForAction(button, action)
            }

            // Unlike the vertical layouts, this one ignores touches outside the dialog.
            setCanceledOnTouchOutside(false)

            val horizontalBtnContainer = findViewById<View>(R.id.horizontalBtnContainer)
            horizontalBtnContainer.visibility = View.VISIBLE

            val separator = findViewById<View>(R.id.separator0)
            separator.visibility = View.VISIBLE
        }
    }

    override fun show() {
        // Display the custom view if provided.
        if (customView != null) {
            // The same container is looked up twice, once as a View to reveal it and once as a
            // ViewGroup to hold the custom view.
            val customViewContainer = findViewById<View>(R.id.custom_view_container)
            customViewContainer.visibility = View.VISIBLE
            val customViewContainerVG = findViewById<ViewGroup>(R.id.custom_view_container)
            // Adding only when the view has no parent keeps a second show() from adding it again,
            // since Android's addView throws for a view that already has a parent.
            customView?.let { if (it.parent == null) customViewContainerVG.addView(it) }
        }

        // Buttons are laid out here while isShowing is still false, which is why
        // actionDidChangeState skips its own refresh before the first show.
        updateButtonStates()
        setOnCancelListener {
            dismiss()
        }
        // Hide first separator line if no custom view and no message and no title:
        if (customView == null && message.isEmpty()) {
            // separator0 is hidden only when there is no custom view, message or title, since
            // nothing would then sit above the first button to separate it from.
            if (title.isNullOrEmpty()) {
                val separator = findViewById<View>(R.id.separator0)
                separator.visibility = View.GONE
            }
        }
        // The base show() runs last, so the dialog appears with its final layout already applied.
        super.show()
    }
}
