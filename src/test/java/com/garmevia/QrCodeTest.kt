/*
 * Drives the QR code request from the page side: the page asks, a consent dialog names the
 * miniapp, a positive answer starts QRScannerActivity for a result, and that result goes back to
 * the page as a success or failure event. Each test opens demo-shop through TestHost and checks
 * the started intent, the dialog and the page's last reply.
 */
package com.garmevia

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import com.garmevia.TestHost.page
import com.garmevia.TestHost.reply
import com.garmevia.ui.qrscanner.QRScannerActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    /**
     * Reading the next activity started for a result takes any pending one off the queue, so
     * read() only sees a scanner that the QR request itself started.
     */
    private val activity = TestHost.run { init(); open("demo-shop").get() }.also { shadowOf(it).nextStartedActivityForResult }

    /** The page asks for a QR code, [act] answers; the scanner started, if any. */
    private fun read(act: () -> Unit = {}): Intent? {
        page(activity, "GarmeViaWebAppOpenQRCodeReader")
        act()
        // Null when nothing was started, as after a denial; otherwise the started screen must be
        // the scanner.
        return shadowOf(activity).nextStartedActivityForResult?.intent
            ?.also { assertEquals(QRScannerActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun consentOpensTheScannerAndTheCodeComesBack() {
        val intent = read { assertEquals("Demo Shop wants to use the camera to read a QR code.", clickDialog(BUTTON_POSITIVE)) }!!
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java, intent).setup().get()
        assertEquals(listOf(CAMERA), shadowOf(scanner).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity).receiveResult(intent, RESULT_OK, Intent().putExtra("SCAN_RESULT", "code \"1\""))
        assertEquals("code \"1\"", reply(activity, "GarmeViaWebAppOpenQRCodeReaderResult")!!.getString("code_data"))

        // Once consent has been given, a second request reaches the scanner without a new dialog,
        // because the latest dialog stays the same object.
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(read())
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun denyOrNoScanRepliesFailed() {
        assertNull(read { clickDialog(BUTTON_NEGATIVE) })
        assertNotNull(reply(activity, "GarmeViaWebAppOpenQRCodeReaderFailed"))
        activity.evaluateJavascript("") // clears the last reply

        shadowOf(activity).receiveResult(read { clickDialog(BUTTON_POSITIVE) }!!, RESULT_CANCELED, null)
        assertNotNull(reply(activity, "GarmeViaWebAppOpenQRCodeReaderFailed"))
    }
}
