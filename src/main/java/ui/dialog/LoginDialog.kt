/*
 * Bottom-sheet dialog that shows a miniapp logo, a message and, when fields are requested, a
 * readable list of them, with dismiss and confirm actions. Callers assign dismissListener and
 * okListener, and onCreate wraps them as click listeners. They are read only there, so they must
 * be set before the dialog is first shown.
 */
package ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.extensions.MiniappInfo
import app.extensions.bindView
import com.garmevia.garmevia.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

/**
 * Диалог запроса авторизации miniapp: показывает список полей данных и действие разрешения доступа.
 */
class LoginDialog(
    context: Context,
    private val miniappInfo: MiniappInfo,
    private val message: String,
    private val requiredFields: List<String>?
) : BottomSheetDialog(context, R.style.Garmevia_BottomSheetDialog) {

    private val dismissView: View by bindView(R.id.dismiss_view)
    private val okButton: Button by bindView(R.id.ok)

    private val messageView: TextView by bindView(R.id.message)
    private val fieldsView: TextView by bindView(R.id.fields)
    private val logoView: ImageView by bindView(R.id.logo)

    var dismissListener: ((view: View) -> Unit)? = null
    var okListener: ((view: View) -> Unit)? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.garmevia_base_dialog)

        // The window fills the screen in both directions and draws under a translucent status bar.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // A blank logo URL skips loading and leaves the ImageView as it was inflated.
        if (miniappInfo.logo.isNotBlank()) {
            Picasso.get()
                .load(miniappInfo.logo)
                .into(logoView)
        }

        messageView.text = message
        // A null list and an empty list are handled the same way: the field text is hidden and the
        // button gets the plain OK label instead of the allow label.
        if (requiredFields.isNullOrEmpty()) {
            fieldsView.visibility = View.GONE
            okButton.setText(R.string.garmevia_login_ok)

        } else {
            okButton.setText(R.string.garmevia_login_allow)
            fieldsView.visibility = View.VISIBLE
            // In each field, underscores become spaces and the first letter is upper-cased; for
            // example, ["phone_number", "email"] becomes "Phone number, Email".
            val formattedFields =
                requiredFields.map { field -> field.replace("_", " ").capitalize() }.joinToString(", ")
            fieldsView.text = "${
                context.getString(R.string.garmevia_auth_required_fields_text)
                    .format(miniappInfo.name)
            }\n$formattedFields"
        }

        // When a listener is null, null is passed, so no callback is attached.
        dismissView.setOnClickListener(dismissListener?.let { ViewClickListener(it) })
        okButton.setOnClickListener(okListener?.let { ViewClickListener(it) })
    }

    companion object

}
