package com.zalnolin.fmslib.ui

import com.zalnolin.fmslib.FMSApplication

/**
 * An action for an FMSAlertController
 *
 * An FMSAlertAction starts off enabled. Set isEnabled to false to ignore taps on
 * the action's button; the owning FMSAlertController refreshes its buttons when the
 * state changes.
 *
 * @property title The title to display on the action's button.
 * @property style A style from FMSAlertActionStyle.
 * @property handler The code to run when the action's button is tapped.
 */
class FMSAlertAction(val title: String, val style: FMSAlertActionStyle, val handler: FMSAlertActionHandler?) {
    /**
     * The style of a FMSAlertAction.
     *
     * @property FMSAlertActionStyleDefault Default iOS alert dialog style.
     * @property FMSAlertActionStyleCancel Use for the cancel action to offset it from others.
     * @property FMSAlertActionStyleDestructive Use for actions that delete data.
     */
    enum class FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    /**
     * Handler for use when creating an FMSAlertAction. The associated
     * FMSAlertController dismisses itself after the handler runs.
     */
    interface FMSAlertActionHandler {
        fun handler(action: FMSAlertAction)
    }
    /**
     * Set by FMSAlertController.addAction. If the action is added to two controllers, only the
     * last one is notified of changes.
     */
    var alertController: FMSAlertController? = null
    var isEnabled: Boolean = true
        set(value) {
            field = value
            // Once the action is added to a controller, every change rebuilds all of that
            // controller's buttons; before that the value is only stored.
            alertController?.actionDidChangeState(this)
        }

    /**
     * The title is read once from the application context here; it is not resolved again later.
     */
    constructor(titleResource: Int, style: FMSAlertActionStyle, handler: FMSAlertActionHandler?):
            this(FMSApplication.appContext().getString(titleResource), style, handler)
}
