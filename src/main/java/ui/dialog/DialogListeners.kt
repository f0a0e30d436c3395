package ui.dialog

import android.content.DialogInterface
import android.view.View
import web.bridge.models.ActionSheet
import web.bridge.models.ActionSheet.ActionSheetItem
import web.bridge.models.Alert
import web.bridge.models.Alert.AlertButton

/**
 * Wraps a lambda as a View.OnClickListener.
 */
class ViewClickListener(private val listener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) = listener(view)
}

/**
 * Destructive buttons take the negative color, all others the positive one.
 */
class ButtonColorPicker(private val negativeColor: Int, private val positiveColor: Int) {
    /**
     * The role is compared exactly, so "Destructive" or null takes the positive color.
     */
    fun colorFor(button: AlertButton) = if (button.role == "destructive") negativeColor else positiveColor
}

/**
 * An action sheet button answers with its item's id.
 */
class ActionSheetNegativeListener(
    private val item: ActionSheetItem,
    private val actionSheet: ActionSheet,
    private val onClick: (Int) -> Unit
) : DialogInterface.OnClickListener {
    /**
     * The dialog's which is ignored; the answer is always this item's id.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = onClick(item.id)
}

/**
 * The cancel button answers like any other item, with its own id.
 */
typealias ActionSheetCancelListener = ActionSheetNegativeListener

/**
 * A row of the action sheet answers with the id of the item at that row.
 */
class ActionSheetItemListener(
    private val items: List<ActionSheetItem>,
    private val actionSheet: ActionSheet,
    private val onClick: (Int) -> Unit
) : DialogInterface.OnClickListener {
    /**
     * which is the row index, so items must be in the order the rows are shown. An index past the
     * end throws.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = onClick(items[which].id)
}

/**
 * An alert button answers with the alert's request id and its own id.
 */
class AlertButtonListener(
    private val button: AlertButton,
    private val alert: Alert,
    private val onClick: (String, Int) -> Unit
) : DialogInterface.OnClickListener {
    /**
     * which is ignored; every button answers with the same request id and its own button id.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = onClick(alert.requestId, button.id)
}

/**
 * Every alert button uses the same listener type, whatever its position.
 */
typealias SingleButtonListener = AlertButtonListener
typealias TwoButtonNegativeListener = AlertButtonListener
typealias TwoButtonPositiveListener = AlertButtonListener
typealias ThreeButtonNegativeListener = AlertButtonListener
typealias NeutralButtonListener = AlertButtonListener
typealias PositiveButtonListener = AlertButtonListener
