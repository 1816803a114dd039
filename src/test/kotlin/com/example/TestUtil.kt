package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import java.io.File

/** Texts (and [content descriptions]) of the on-screen nodes of the Compose semantics tree, in order. */
fun ComposeTestRule.visibleTexts(): List<String> {
    val out = mutableListOf<String>()
    val root = onRoot(useUnmergedTree = true).fetchSemanticsNode()
    fun walk(n: SemanticsNode) {
        val b = n.boundsInWindow
        if (b.width <= 0f || b.height <= 0f || !b.overlaps(root.boundsInWindow)) return // e.g. a closed drawer
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        n.children.forEach(::walk)
    }
    walk(root)
    return out
}

/**
 * Screenshot of the screen into target/NAME: every window (activity, dialogs, popups) drawn in
 * software into one Bitmap, dimming behind dialogs. Needs @GraphicsMode(NATIVE) (real Skia).
 * Compose's onRoot().captureToImage() times out under Robolectric 4.18.1 (it waits for a
 * hardware frame-commit callback that never comes), and a decor-view draw alone misses dialogs.
 */
fun ComposeTestRule.saveScreenshot(activity: Activity, name: String): File {
    waitForIdle()
    var bmp: Bitmap? = null
    runOnUiThread {
        val main = activity.window.decorView.rootView
        val b = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val screen = Rect(0, 0, main.width, main.height)
        val pos = Rect()
        for (v in WindowManagerGlobal.getInstance().windowViews) {
            if (!v.isShown || v.width == 0) continue
            val lp = v.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(android.graphics.Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            // Robolectric does not place windows: put each one where its gravity says (dialogs: centre)
            Gravity.apply(lp.gravity, v.width, v.height, screen, lp.x, lp.y, pos)
            canvas.save(); canvas.translate(pos.left.toFloat(), pos.top.toFloat()); v.draw(canvas); canvas.restore()
        }
        bmp = b
    }
    return writePng(bmp!!, name)
}

fun writePng(bmp: Bitmap, name: String): File {
    val f = File(System.getProperty("user.dir"), "target/$name")
    f.parentFile.mkdirs()
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

