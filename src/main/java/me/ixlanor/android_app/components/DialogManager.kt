/*
 * Shows at most one dialog at a time over the activity, reusing a single builder whose view is
 * swapped per dialog type. The loading dialog is delayed, so a quick dismissDialog or
 * showErrorDialog clears the pending post and it never appears.
 */
package me.ixlanor.android_app.components

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.ixlanor.android_app.MainActivity
import me.ixlanor.android_app.R

class DialogManager(private val activity: MainActivity) {

	private val builder = AlertDialog.Builder(activity)
	private val inflater = activity.layoutInflater
	/**
	 * Runs on the main looper, so delayed dialog work executes on the UI thread.
	 */
	private val handler = Handler(Looper.getMainLooper())

	private var dialog: AlertDialog? = null

	/**
	 * The previous dialog is dismissed first so dialogs never stack. No dialog is shown once the
	 * activity is finishing.
	 */
	private fun show(msg: String = "") {
		dialog?.dismiss()
		if (activity.isFinishing) {
			return
		}
		dialog = builder.create()

		dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog?.show()

		// The message is set after show() because the inflated view is found through the shown
		// dialog; an empty msg keeps the layout's own text.
		if (msg.isNotEmpty()) {
			dialog?.findViewById<TextView>(R.id.messageView)?.text = msg
		}
	}

	fun showErrorDialog(error: String = activity.getString(R.string.error_undefined)) {
		// Cancels any pending loading dialog so it cannot replace this error a moment later.
		handler.removeCallbacksAndMessages(null)
		builder.setView(inflater.inflate(R.layout.dialog_error, null))
		builder.setCancelable(false)
		show(error)
	}

	fun showLoadingDialog() {
		// The 2500 ms delay means a load that finishes sooner never shows the loading dialog.
		handler.postDelayed({
			builder.setView(inflater.inflate(R.layout.dialog_loading, null))
			builder.setCancelable(false)
			show()
		}, 2500)
	}

	/**
	 * Also drops a still-pending loading dialog.
	 */
	fun dismissDialog() {
		dialog?.dismiss()
		handler.removeCallbacksAndMessages(null)
	}
}
