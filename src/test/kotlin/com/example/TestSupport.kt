package com.example

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.backend.StubBackend
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

fun app(): Application = ApplicationProvider.getApplicationContext()

/** Saves the backend URL as setPhpBackendUrl does, so the next view model starts pointed at it. */
fun pointAppAt(url: String) {
    app().getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE).edit().putString("custom_backend_url", url).commit()
}

/** A URL on this machine where nothing listens: every request fails at once. */
fun unreachableUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api.php"

/** Runs the main looper until [condition] holds; requests finish on IO threads. */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Starts stubs/backend on a free port and points the app at it; as the outer rule, before the activity starts. */
class BackendRule : ExternalResource() {
    lateinit var backend: StubBackend
    override fun before() {
        // androidx keeps the first test's Application in a static factory; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = StubBackend.start()
        pointAppAt(backend.url)
    }
    override fun after() = backend.stop()
}
