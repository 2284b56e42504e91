package com.evterio.comm.feature.media

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance

class SecureMediaViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screenshots and recents thumbnails are blocked for all media shown here.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val uri = intent.data
        val mimeType = intent.type.orEmpty()
        // A missing extra means normal viewing.
        val isViewOnce = intent.getBooleanExtra(EXTRA_VIEW_ONCE, false)
        // Without a data URI there is nothing to show, so the activity closes with no result set.
        if (uri == null) {
            finish()
            return
        }

        setContent {
            InRangeTheme(appearance = AppAppearance.Dark) {
                SecureMediaViewer(
                    uri = uri,
                    mimeType = mimeType,
                    isViewOnce = isViewOnce,
                    onClose = {
                        setResult(RESULT_OK)
                        finish()
                    }
                )
            }
        }
    }

    companion object {
        const val EXTRA_ATTACHMENT_ID = "attachment_id"
        const val EXTRA_VIEW_ONCE = "view_once"
    }
}
