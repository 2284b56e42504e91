// Device stand-in for pairing by QR scan: the phone's back camera and ML Kit's barcode scanner,
// which Robolectric has not. On a phone, the scan screen's CameraScanner (feature/people/
// ScanQrScreen.kt) hands the raw value of the first QR code ML Kit reads in a camera frame to the
// screen's onScanned, which is ScanQrViewModel.scanned. This stand-in is the camera held up to a
// QR showing a given text: it finds the view model of the scan screen on show in the activity's
// navigation back stack and hands it that same raw value.
package standin.device

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.evterio.comm.feature.people.ScanQrViewModel

object QrCameraStandIn {
    /** Shows a QR code holding [text] to the scan screen open in [activity]. */
    fun show(activity: ComponentActivity, text: String) = scanner(activity).scanned(text)

    /** The scan screen's own view model, kept in its back-stack entry's store by the navigation host. */
    private fun scanner(activity: ComponentActivity): ScanQrViewModel {
        // The navigation host's NavControllerViewModel (internal to androidx.navigation) holds one
        // store per back-stack entry.
        val navigation = activity.viewModelStore.keys().single { it.endsWith("androidx.navigation.NavControllerViewModel") }
            .let { activity.viewModelStore[it]!! }
        @Suppress("UNCHECKED_CAST")
        val stores = navigation.javaClass.getDeclaredField("viewModelStores")
            .apply { isAccessible = true }.get(navigation) as Map<String, ViewModelStore>
        val store = stores.values.singleOrNull { store -> store.keys().any { it.endsWith(ScanQrViewModel::class.java.canonicalName!!) } }
            ?: throw IllegalStateException("the scan screen is not open")
        return ViewModelProvider(store, object : ViewModelProvider.Factory {})[ScanQrViewModel::class.java]
    }
}
