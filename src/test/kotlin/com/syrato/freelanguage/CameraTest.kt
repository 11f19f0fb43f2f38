/*
 * Drives the camera translation screen end to end under Robolectric with native graphics.
 * cameraScreen opens the screen from home after the camera permission is granted, pick answers the
 * picture picker intent that Host collected in external, and picture renders text into a temporary
 * PNG. The tests cover recognition, translation and drawing, a denied permission, blank and
 * undecodable pictures, a missing recognition model, and EXIF rotation. Results arrive on the main
 * looper, so checks are made only after Host.runUntil or settle.
 */
package com.syrato.freelanguage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.syrato.freelanguage.host.Host
import com.syrato.freelanguage.ui.MainActivity
import com.syrato.freelanguage.ui.translate.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest : AppTest() {
    /**
     * The language pair is stored first. CAMERA is then granted both in the shadow application and
     * through the result callback with request code 1000, and the screen counts as ready once the
     * capture button is visible.
     */
    private fun cameraScreen(origin: String = "en"): CameraActivity {
        val home = home()
        TApp.sp.edit().putString("origin_country", origin).putString("target_country", "es").apply()
        home.view(R.id.camera).performClick()
        shadowOf(home.application).grantPermissions(Manifest.permission.CAMERA)
        home.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Host.runUntil { Host.top is CameraActivity })
        val camera = Host.top as CameraActivity
        assertTrue(Host.runUntil { camera.view(R.id.capture).visibility == View.VISIBLE })
        return camera
    }

    /** Picks a picture through the picture button, answering the picker with [content]. */
    private fun CameraActivity.pick(content: File) {
        // The picker intent lands in Host.external as ACTION_PICK or ACTION_GET_CONTENT. It is
        // removed there so that a later pick waits for a fresh request instead of matching this
        // one.
        view(R.id.picture).performClick()
        val isPick = { it: Intent -> it.action == Intent.ACTION_PICK || it.action == Intent.ACTION_GET_CONTENT }
        assertTrue(Host.runUntil { Host.external.any(isPick) })
        val request = Host.external.first(isPick)
        Host.external.remove(request)
        // Delivers the file URI as an OK result, as a picker would.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(content)))
        settle()
    }

    private fun picture(text: String): File {
        // An 800x240 white canvas with dark 80px text on baseline 150; an empty text gives a blank
        // picture.
        val bitmap = Bitmap.createBitmap(800, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawText(text, 40f, 150f, Paint().apply { color = Color.rgb(20, 20, 20); textSize = 80f; isAntiAlias = true })
        return File.createTempFile("picture", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * Null when the image view holds no BitmapDrawable.
     */
    private val CameraActivity.shown get() = ((view(R.id.image) as ImageView).drawable as? BitmapDrawable)?.bitmap

    @Test
    fun recognisesTranslatesAndDrawsAPicture() {
        val camera = cameraScreen()
        camera.pick(picture("Hello world"))
        assertEquals(View.VISIBLE, camera.view(R.id.ok).visibility)
        val source = camera.shown!!
        // The show counter is read here so that the single ad show made during translation can be
        // checked afterwards.
        val shows = TApp.sp.getInt("show_time", 0)
        camera.view(R.id.ok).performClick()
        // Translation is done once the language bar is hidden, with up to 60 seconds allowed.
        assertTrue(Host.runUntil(60) { camera.view(R.id.languageBar).visibility == View.GONE })
        val translated = camera.shown!!
        // A new bitmap is shown in place of the picked one.
        assertTrue(translated !== source)
        // the translations are drawn in red (#E04247) at the words' boxes
        val red = (0 until translated.width step 2).sumOf { x -> (0 until translated.height step 2).count { y -> translated.getPixel(x, y) == Color.parseColor("#E04247") } }
        // Every second pixel is sampled in each direction, and more than 50 exact matches of that
        // colour count as drawn text.
        assertTrue(red > 50)
        settle()
        assertEquals(shows + 1, TApp.sp.getInt("show_time", 0))
        // A second tap on ok returns to the home screen.
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil { Host.top is MainActivity })
    }

    @Test
    fun permissionDeniedStaysHome() {
        val home = home()
        home.view(R.id.camera).performClick()
        // With the permission denied, MainActivity stays on top and no camera screen opens.
        home.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertTrue(Host.top is MainActivity)
    }

    @Test
    fun noTextFailureCancelAndSwap() {
        val camera = cameraScreen()
        // Exchange swaps the stored pair at once, so es becomes the origin and English the target.
        // The second tap restores en to es for the rest of the test.
        camera.view(R.id.exchange).performClick()
        assertEquals("es", TApp.sp.getString("origin_country", null))
        assertEquals("English", (camera.view(R.id.targetName) as TextView).text)
        camera.view(R.id.exchange).performClick()

        // A blank picture yields no text, and a toast reports it.
        camera.pick(picture(""))
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil(60) { ShadowToast.getTextOfLatestToast() == "Text not recognized" })

        // Cancel returns to capture mode: the capture button shows again and ok hides.
        camera.view(R.id.cancel).performClick()
        assertEquals(View.VISIBLE, camera.view(R.id.capture).visibility)
        assertEquals(View.GONE, camera.view(R.id.ok).visibility)

        // a picture that cannot be decoded fails recognition: the dialog offers to try again
        camera.pick(File.createTempFile("broken", ".png").apply { writeText("not a picture") })
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(View.VISIBLE, camera.view(R.id.capture).visibility)
        camera.pick(File.createTempFile("broken", ".png").apply { writeText("not a picture") })
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Host.runUntil { Host.top is MainActivity })
    }

    @Test
    fun missingRecognitionModelShowsTheWaitingToastUntilTheOriginChanges() {
        // With Japanese as the origin, the waiting toast appears instead of a result.
        val camera = cameraScreen(origin = "ja")
        camera.pick(picture("Hello world"))
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil(60) { ShadowToast.getTextOfLatestToast() == "Waiting for text recognition model to be downloaded" })
        // swapped, the origin is Spanish: the same picture is read with the Latin script
        camera.view(R.id.exchange).performClick()
        // The same picked picture is recognised again after the swap, without a new pick.
        camera.view(R.id.ok).performClick()
        assertTrue(Host.runUntil(60) { camera.view(R.id.languageBar).visibility == View.GONE })
    }

    @Test
    fun photosAreTurnedByTheirOrientationTag() {
        val camera = cameraScreen()
        // stored landscape, tagged to be turned 90 degrees, as a phone held upright saves it
        val portrait = { file: File ->
            file.outputStream().use { Bitmap.createBitmap(800, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
            file
        }
        // Writes Translate_pic.jpg in the cache directory, where showImage(true) reads the
        // captured photo.
        portrait(File(camera.cacheDir, "Translate_pic.jpg"))
        camera.showImage(true) // as the camera's callback does once the photo is saved
        // Width and height are swapped, so the shown bitmap is 240 wide and 800 high.
        assertEquals(240 to 800, camera.shown!!.let { it.width to it.height })
        camera.view(R.id.cancel).performClick()
        // Pictures chosen through the picker are turned the same way.
        camera.pick(portrait(File.createTempFile("portrait", ".jpg")))
        assertEquals(240 to 800, camera.shown!!.let { it.width to it.height })
    }
}
