/*
 * Two dialog fragments. One lets the user pick their own gender and a preferred gender and hands
 * the pair to a callback. The other lists report reasons and posts the chosen reason for a target
 * room.
 */
package if_

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import chatting.presenter.BaseActivity
import hf.ApiProvider
import hf.launchRequest
import kr.jungrammer.common.Gender
import kr.jungrammer.common.R

class GenderSelectDialog : DialogFragment() {
    /**
     * Must be set through setCallback before an item is tapped, or reading the lateinit throws.
     */
    private lateinit var callback: (Gender, Gender, DialogFragment) -> Unit

    fun setCallback(callback: (self: Gender, prefer: Gender, dialog: DialogFragment) -> Unit) { this.callback = callback }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds six pairs: MALE and FEMALE as self, each with MALE, FEMALE and ALL as preference;
        // index 0 is MALE → MALE and index 5 is FEMALE → ALL.
        val pairs = listOf(Gender.MALE, Gender.FEMALE).flatMap { self -> Gender.values().map { self to it } }
        return AlertDialog.Builder(activity).setTitle(R.string.select_gender)
            .setItems(pairs.map { "${it.first} → ${it.second}" }.toTypedArray()) { _, which -> callback(pairs[which].first, pairs[which].second, this) }
            .create()
    }
}

class ReportDialog : DialogFragment() {
    /**
     * Passed to report as the room id; it must be set before an item is tapped.
     */
    private lateinit var targetId: String

    fun setTargetId(targetId: String) { this.targetId = targetId }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast requires the host to be a BaseActivity, whose scope runs the request.
        val activity = activity as BaseActivity
        val reasons = resources.getStringArray(R.array.report_reasons)
        return AlertDialog.Builder(activity)
            .setItems(reasons) { _, which ->
                activity.launchRequest(activity) {
                    // The reason is sent as its display text; a failed status shows nothing.
                    if (ApiProvider.api().report(targetId, reasons[which]).isSuccessful) {
                        Toast.makeText(activity, R.string.report_done, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .create()
    }
}
