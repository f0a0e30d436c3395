/*
 * Tests the page's UI messages: showing and hiding the buttons, the loading dialog, and the
 * background colour. It covers action sheets and alerts that reply with the chosen item's id. It
 * also covers the image gallery, which replies once it closes. red and blue are the text colours
 * the dialogs are expected to give destructive and ordinary buttons.
 */
package com.garmevia

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.garmevia.garmevia.R
import com.garmevia.ui.gallery.GalleryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageUiTest {
    private val red = Color.parseColor("#D32F2F")
    private val blue = Color.parseColor("#1976D2")

    @Before
    fun setUp() {
        TestHost.init()
    }

    @Test
    fun buttonsVisibleLoadingAndBackgroundColour() {
        val activity = TestHost.open("demo-shop").get()
        val fixed = activity.findViewById<View>(R.id.action_buttons)
        val floating = activity.findViewById<View>(R.id.floating_action_buttons)
        // Hiding hides both button sets, fixed and floating.
        TestHost.page(activity, "GarmeViaWebAppSetButtonsVisible", JSONObject("""{"visible": false}"""))
        assertEquals(listOf(View.GONE, View.GONE), listOf(fixed.visibility, floating.visibility))
        // shown again, the screen has the one set it had for its position (fixed), not both
        TestHost.page(activity, "GarmeViaWebAppSetButtonsVisible", JSONObject("""{"visible": true}"""))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(fixed.visibility, floating.visibility))

        // The loading message shows a dialog and hides that same dialog again.
        TestHost.page(activity, "GarmeViaWebAppSetLoading", JSONObject("""{"visible": true}"""))
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        TestHost.page(activity, "GarmeViaWebAppSetLoading", JSONObject("""{"visible": false}"""))
        assertFalse(loading.isShowing)

        val root = activity.findViewById<View>(R.id.root)
        // A valid colour becomes the root view's background.
        TestHost.page(activity, "GarmeViaWebAppSetBackgroundColor", JSONObject("""{"color": "#FFEEDD"}"""))
        assertEquals(Color.parseColor("#FFEEDD"), (root.background as ColorDrawable).color)
        // without '#' the colour can't be parsed: the request is logged and the screen stays as it was
        TestHost.page(activity, "GarmeViaWebAppSetBackgroundColor", JSONObject("""{"color": "112233"}"""))
        assertEquals(Color.parseColor("#FFEEDD"), (root.background as ColorDrawable).color)
        assertTrue(ShadowLog.getLogsForTag("GarmeviaSDK").any { it.throwable is IllegalArgumentException })
    }

    @Test
    fun actionSheetAndAlertReplyWithTheChoice() {
        val activity = TestHost.open("demo-shop").get()
        // In the sheet, the destructive item becomes the red negative button and the cancel item
        // the positive button. The other items stay as list rows in their order, and the selected
        // one is set in bold.
        TestHost.page(activity, "GarmeViaWebAppShowActionSheet", JSONObject("""{"header": "Sort", "list": [
            {"id": 1, "text": "Price"}, {"id": 7, "text": "Delete", "role": "destructive"},
            {"id": 2, "text": "Name", "role": "selected"}, {"id": 9, "text": "Cancel", "role": "cancel"}]}"""))
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete", sheet.getButton(BUTTON_NEGATIVE).text)
        assertEquals(red, sheet.getButton(BUTTON_NEGATIVE).currentTextColor)
        assertEquals("Cancel", sheet.getButton(BUTTON_POSITIVE).text)
        val rows = sheet.listView.adapter
        assertEquals(listOf("Price", "Name"), (0 until rows.count).map { rows.getItem(it).toString() })
        val bold = (rows.getItem(1) as Spanned).let { it.getSpans(0, it.length, StyleSpan::class.java).single().style }
        assertEquals(Typeface.BOLD, bold)
        // Row 1 is Name, so the reply carries id 2. Idling the main looper runs the queued work
        // before the reply is read.
        sheet.listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, TestHost.reply(activity, "GarmeViaWebAppActionSheetItemClick")!!.getInt("id"))

        // showAlert: one button positive; two negative, positive; three negative, neutral, positive
        val buttons = listOf("""{"id": 1, "text": "A", "role": "destructive"}""", """{"id": 2, "text": "B"}""", """{"id": 3, "text": "C"}""")
        // slots[n] lists the buttons expected to be visible when n buttons are given. With none
        // given no button shows, and the loop skips the click.
        val slots = listOf(listOf(), listOf(BUTTON_POSITIVE), listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE), listOf(BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE))
        for (n in 0..3) {
            TestHost.page(activity, "GarmeViaWebAppShowAlert", JSONObject("""{"request_id": "r$n", "buttons": [${buttons.take(n).joinToString()}]}"""))
            val alert = ShadowDialog.getLatestDialog() as AlertDialog
            // Only visible buttons count. Button A is destructive and red; the others are blue.
            val shown = listOf(BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE).filter { alert.getButton(it).visibility == View.VISIBLE }
            assertEquals(slots[n], shown)
            assertEquals(listOf("A", "B", "C").take(n), shown.map { alert.getButton(it).text })
            assertEquals(listOf(red, blue, blue).take(n), shown.map { alert.getButton(it).currentTextColor })
            if (n == 0) continue
            // The positive slot always holds the last button given, so its id equals n, and the
            // reply echoes request_id rN.
            alert.getButton(BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val reply = TestHost.reply(activity, "GarmeViaWebAppShowAlert")!!
            assertEquals("r$n" to n, reply.getString("request_id") to reply.getInt("id"))
        }
    }

    @Test
    fun showImagesOpensTheGalleryAndRepliesWhenItCloses() {
        val activity = TestHost.open("demo-shop").get()
        TestHost.page(activity, "GarmeViaWebAppShowImages", JSONObject("""{"images": ["https://cdn.example.com/1.png", "https://cdn.example.com/2.png"]}"""))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The gallery is started for a result, and its list is expected to hold one child per
        // image URL.
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)

        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, started.intent).setup().get()
        // The list is the first child of the first child of the gallery's content view.
        val list = (gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(2, list.childCount)
        gallery.finish()
        // Closing the gallery sets RESULT_OK. Handing that result back makes the screen reply
        // result true.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        shadowOf(activity).receiveResult(started.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        assertTrue(TestHost.reply(activity, "GarmeViaWebAppShowImages")!!.getBoolean("result"))
    }
}
