package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * "Start the app": stubs/backend on a free port, the app's backend URL setting pointed at it, then
 * MainActivity under Robolectric; prints what the first screen shows and saves target/start.png.
 * Not a test (surefire's patterns skip the name): `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    private val backendRule = BackendRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(rule)

    @Test fun start() {
        rule.waitForIdle()
        val a = rule.activity
        println("=== ${a.packageName} / ${a.javaClass.simpleName}, label \"${a.applicationInfo.loadLabel(a.packageManager)}\", backend ${backendRule.backend.url} ===")
        rule.visibleTexts().forEach { println("  $it") }
        val png = rule.saveScreenshot(a, "start.png")
        println("=== screenshot: $png (${png.length()} bytes) ===")
    }
}

/** Entry point for `mvn -q test-compile exec:exec@start`: runs AppStart through JUnit, exits 0/1. */
fun main() {
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
