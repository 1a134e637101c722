package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Takes one photo with the phone's camera app. [launch] opens the camera; the calling activity
 * forwards its results to [onActivityResult], which completes the capture.
 */
object PhoneCaptureBridge {
    private const val REQUEST_CODE = 4711
    private var pending: CompletableDeferred<String?>? = null
    private var file: File? = null

    /**
     * Opens the system camera writing into a cache file, shared through the app's FileProvider.
     * Completes with that file's path, or null when the capture is cancelled. Call on the main
     * thread.
     */
    fun launch(caller: Activity): Deferred<String?> {
        // Only one capture is pending at a time; an earlier unfinished one ends with no photo.
        pending?.complete(null)
        val out = File(caller.cacheDir, "phone_capture_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(caller, "${caller.packageName}.fileprovider", out)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val result = CompletableDeferred<String?>()
        pending = result
        file = out
        caller.startActivityForResult(intent, REQUEST_CODE)
        return result
    }

    /** Completes the pending capture: the photo's path on RESULT_OK with the file written, else null. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val out = file
        pending?.complete(if (resultCode == Activity.RESULT_OK && out != null && out.exists()) out.absolutePath else null)
        pending = null
        file = null
    }
}
