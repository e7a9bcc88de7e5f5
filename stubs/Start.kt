// Stand-in for a device: the start command runs the app on Robolectric (the host) instead of a phone.
// Launches MainActivity with the contacts stand-in, waits out the splash, writes target/start.png and
// prints every text on the first real screen.
package com.ixletix.app.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixletix.app.AppViewModel
import com.ixletix.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class StartProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ContactsStub.install()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash runs on the Compose clock, which waiting moves on.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("only people you know").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val png = File("target/start.png").apply { parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val stage = ViewModelProvider(activity)[AppViewModel::class.java].ui.value.stage
            println("Stage $stage; screenshot " + if (result == PixelCopy.SUCCESS) png.path else "failed (PixelCopy $result)")
        }
        println("Texts on screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    /** Text and field contents, top to bottom of the semantics tree. */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = c.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(c.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
        return own.filter { it.isNotBlank() } + node.children.flatMap(::texts)
    }
}
