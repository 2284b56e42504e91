package com.evterio.comm.feature.media

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import java.io.File

class LensCaptureActivity : ComponentActivity() {
    private var pendingFile: File? = null
    /**
     * Set only by onCaptured; it decides whether onDestroy deletes pendingFile.
     */
    private var keepCapturedFile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the camera preview out of screenshots, screen recording and the
        // recents thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            InRangeTheme(AppAppearance.Dark) {
                LensCaptureScreen(
                    onFileReady = { pendingFile = it },
                    onCaptured = { file ->
                        pendingFile = file
                        keepCapturedFile = true
                        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
                        setResult(RESULT_OK, Intent()
                            .setDataAndType(uri, "image/jpeg")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        finish()
                    },
                    onPickedMedia = { uri ->
                        val type = contentResolver.getType(uri).orEmpty().ifBlank { "image/*" }
                        setResult(RESULT_OK, Intent()
                            .setDataAndType(uri, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        finish()
                    },
                    onTextStory = {
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT_STORY, true))
                        finish()
                    },
                    onCancel = {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // A file reported by onFileReady but never captured is deleted here, while one returned
        // through onCaptured stays for the caller; delete failures are ignored.
        if (!keepCapturedFile) pendingFile?.runCatching { delete() }
        super.onDestroy()
    }

    companion object {
        /**
         * Result extra set to true when a text story was chosen; that result carries no data URI.
         */
        const val EXTRA_TEXT_STORY = "anonincog_lens_text_story"
    }
}
