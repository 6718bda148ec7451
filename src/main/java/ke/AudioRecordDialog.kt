/*
 * Dialog that starts recording microphone audio to a temporary .m4a file in the cache directory as
 * soon as it is created. Send stops the recording and hands the file to onRecorded. Cancel
 * releases the recorder and deletes the file.
 */
package ke

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.jungrammer.common.R
import java.io.File

class AudioRecordDialog(private val onRecorded: (File) -> Unit) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity).setTitle(R.string.record_audio)
        // Without the permission it only requests it and returns a titled dialog with no buttons,
        // so the user must open the dialog again after granting.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            return builder.create()
        }
        val file = File.createTempFile("audio", ".m4a", activity.cacheDir)
        val recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            // prepare must come before start; recording begins while the dialog is still being
            // built.
            prepare()
            start()
        }
        return builder
            .setPositiveButton(R.string.send) { _, _ ->
                recorder.stop()
                recorder.release()
                onRecorded(file)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                recorder.release()
                file.delete()
            }
            .create()
    }
}
