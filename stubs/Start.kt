// Stand-in for a device: the start command runs the app on Robolectric (the host) instead of a phone.
// Launches MainActivity with the contacts stand-in, waits out the splash, writes target/start.png and
// prints every text on the first real screen.
package com.ixletix.app.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixletix.app.AppViewModel
import com.ixletix.app.MainActivity
import com.ixletix.app.Stage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class StartProgram {
    @Test
    fun start() {
        ContactsStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // The splash's delays run on the wall clock, so real time passes as well as looper time.
        val deadline = System.currentTimeMillis() + 20_000
        while (vm.ui.value.stage == Stage.Boot && System.currentTimeMillis() < deadline) settle()
        repeat(10) { settle() }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stage ${vm.ui.value.stage}; screenshot " +
            if (result == PixelCopy.SUCCESS) png.path else "failed (PixelCopy $result)")
        println("Texts on screen:")
        val root = checkNotNull(composeRoot(view)) { "no Compose view on screen" }
        texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(30)
    }

    private fun composeRoot(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Text and field contents, top to bottom of the semantics tree. */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = c.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(c.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
        return own.filter { it.isNotBlank() } + node.children.flatMap(::texts)
    }
}
