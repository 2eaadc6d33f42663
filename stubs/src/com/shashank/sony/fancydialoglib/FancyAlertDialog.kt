// Stand-in for FancyAlertDialog (com.shashank.sony.fancydialoglib): its Builder shows a plain android.app.AlertDialog
// with the title, message, icon and buttons set; a button click calls its listener and dismisses. Colours and
// animation are accepted and ignored.
package com.shashank.sony.fancydialoglib

import android.app.Activity
import android.app.AlertDialog

/**
 * Builder setters store values that build() turns into one shown AlertDialog; a positive button is
 * always added, labelled with the platform OK string when no text was set, while the negative
 * button and icon appear only when set.
 */
class FancyAlertDialog private constructor() {

    class Builder(private val activity: Activity) {
        private var title: String? = null
        private var message: String? = null
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: FancyAlertDialogListener? = null
        private var negativeListener: FancyAlertDialogListener? = null
        private var icon = 0
        private var cancellable = true

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }
        fun setBackgroundColor(color: Int) = this
        fun setPositiveBtnText(text: String) = apply { positiveText = text }
        fun setPositiveBtnBackground(color: Int) = this
        fun setNegativeBtnText(text: String) = apply { negativeText = text }
        fun setNegativeBtnBackground(color: Int) = this
        fun setAnimation(animation: Animation) = this
        fun isCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }
        fun setIcon(icon: Int, visibility: Icon) = apply { this.icon = icon }
        fun OnPositiveClicked(listener: FancyAlertDialogListener) = apply { positiveListener = listener }
        fun OnNegativeClicked(listener: FancyAlertDialogListener) = apply { negativeListener = listener }

        fun build(): AlertDialog {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(positiveText ?: activity.getString(android.R.string.ok)) { _, _ ->
                    positiveListener?.OnClick()
                }
            if (icon != 0) builder.setIcon(icon)
            if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> negativeListener?.OnClick() }
            return builder.show()
        }
    }
}

enum class Animation { POP }

enum class Icon { Visible }

fun interface FancyAlertDialogListener {
    fun OnClick()
}
