package de.aldevo.duckdo.mobile

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start on this host, not a test (surefire's default names leave it out):
 * `mvn -q test -Dtest=DuckDoStart -Dduckdo.files=<folder>` starts the manifest's application under
 * Robolectric, opens MainActivity through its launcher intent with the real container, keeps the
 * app's files under <folder> and prints the texts Home shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DuckDoStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<DuckDoApp>()
        val folder = File(requireNotNull(System.getProperty("duckdo.files")) { "name the files folder: -Dduckdo.files=<folder>" }).absoluteFile
        // The container's folders (notes, tools, …) are already made; the named folder takes them
        // over where it lacks them, then stands in for the app's files directory.
        val files = app.filesDir
        files.copyRecursively(folder, onError = { _, _ -> OnErrorAction.SKIP })
        files.deleteRecursively()
        Files.createSymbolicLink(files.toPath(), folder.toPath())
        launchFromLauncher()
        compose.waitForIdle()
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.joinToString("\n"))
    }
}

/** Starts the app's launcher activity the way the home screen does. */
fun launchFromLauncher(): ActivityScenario<Activity> {
    val app = ApplicationProvider.getApplicationContext<DuckDoApp>()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

/**
 * Starts the Mac stand-in over [vault] on loopback, offering [apk] as version 99.0, and pairs the
 * app's container with it as AppViewModel.pair does.
 */
fun pairWithStandIn(vault: File, apk: File? = null): MacStandIn {
    val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    val host = InetAddress.getLoopbackAddress().hostAddress!!
    val mac = MacStandIn(vault, "4711", apk, Long.MAX_VALUE, "99.0")
    val port = mac.start(InetSocketAddress(host, 0))
    val me = container.syncStateStore.load()
    val paired = runBlocking { container.syncClient.pair(host, port, "4711", me.deviceId, me.deviceName) }
    container.syncStateStore.update {
        it.copy(mac = MacPeer(paired.deviceId, paired.deviceName, host, port, paired.token, paired.vaultId))
    }
    return mac
}

private fun texts(node: SemanticsNode): List<String> =
    listOfNotNull(
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ) + node.children.flatMap(::texts)
