/*
 * Drives PairingScreen against a MacStandIn served on loopback, by typed address, by a Mac found
 * through a shadowed NsdManager, by a QR scan result, by an unusable scanned address and by a
 * wrong code. Before each test a fresh MacStandIn starts on a free port with the code "4711" over
 * a temporary vault. The screen's callbacks go straight to an AppViewModel, so outcomes are read
 * from the view model's state, the text on screen and the container's sync state store. The server
 * answers on its own thread, so waits use awaitReal instead of the Compose clock.
 */
package de.aldevo.duckdo.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.core.SyncProtocol
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing typed by hand against the Mac stand-in, as Root shows the screen. */
@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    private lateinit var mac: MacStandIn
    private lateinit var vm: AppViewModel
    /**
     * Holds the port that MacStandIn bound. The typed port, the resolved service and the QR text
     * all use it.
     */
    private var port = 0

    @Before
    fun start() {
        mac = MacStandIn(tmp.newFolder("vault"), "4711")
        // Port 0 lets the system pick a free port, and start returns the one it bound.
        port = mac.start(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        vm = AppViewModel(container)
        compose.setContent {
            val state by vm.state.collectAsState()
            PairingScreen(
                state = state,
                onPair = vm::pair,
                onPairQr = vm::pairQr,
                onStartDiscovery = vm::startDiscovery,
                onStopDiscovery = vm::stopDiscovery,
                onBack = {},
            )
        }
    }

    @After
    fun stop() = mac.stop()

    /** Types the Mac's address, port and [code] into the three fields and taps "Koppeln". */
    private fun pair(code: String) {
        // The indices rely on the fields' order in composition: address first, then port, then
        // code.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("127.0.0.1")
        // A replacement instead of an input, so the port does not run together with any text
        // already in the port field.
        fields[1].performTextReplacement("$port")
        fields[2].performTextInput(code)
        // Only clickable nodes match, which keeps the match to the button if other nodes show the
        // same text.
        compose.onNode(hasText("Koppeln") and hasClickAction()).performClick()
    }

    @Test
    fun pairsWithTheCodeShownOnTheMac() {
        pair("4711")

        compose.awaitReal { vm.state.value.paired != null }
        compose.onNodeWithText("Gekoppelt mit ${MacStandIn.NAME}.").assertExists()
        // A successful pairing stores the Mac together with the port that was typed in.
        assertEquals(port, container.syncStateStore.load().mac?.port)
    }

    @Test
    fun aMacFoundOnTheNetworkIsPickedAndPaired() {
        // The Mac announces itself; NsdManager reports it found, then resolved.
        val nsd = shadowOf(compose.activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "Studio"; serviceType = SyncProtocol.SERVICE_TYPE }
        // The screen's discovery must have registered exactly one listener for the service type,
        // or single() throws. Listener callbacks are delivered on the UI thread.
        compose.runOnUiThread { nsd.getDiscoveryListeners(SyncProtocol.SERVICE_TYPE)!!.single().onServiceFound(found) }
        // Inside apply, port would name NsdServiceInfo.port, so the test's port is copied into
        // `at` first.
        val at = port
        val resolved = NsdServiceInfo().apply { serviceName = "Studio"; hostAddresses = listOf(InetAddress.getLoopbackAddress()); port = at }
        compose.runOnUiThread { nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved) }
        compose.onNodeWithText("Studio").performClick()
        // After the found Mac is picked, only the third field, the code, is typed. Pairing
        // succeeds without typing an address or port.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("4711")
        // The button is scrolled into view first, in case the discovered entry pushes it off
        // screen.
        compose.onNode(hasText("Koppeln") and hasClickAction()).performScrollTo().performClick()
        compose.awaitReal { vm.state.value.paired != null }
    }

    @Test
    fun pairsByScanningTheMacsQrCode() {
        compose.onNodeWithText("QR-Code scannen").performClick()
        val scan = shadowOf(compose.activity).nextStartedActivityForResult
        // The scan button launches PortraitCaptureActivity for a result.
        assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component!!.className)
        // The query carries the version, code, port, host and name, in the same shape that
        // MacStandIn's main prints.
        val qr = "duckdo://pair?v=1&c=4711&p=$port&h=127.0.0.1&n=Studio"
        // The scanned text comes back under zxing's Intents.Scan.RESULT extra.
        shadowOf(compose.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        compose.awaitReal { vm.state.value.paired != null }
        assertEquals("127.0.0.1", container.syncStateStore.load().mac?.host)
    }

    @Test
    fun aScannedAddressTheAppCannotUseEndsThePairingWithAMessage() {
        // An IPv6 address without brackets makes no URL.
        vm.pairQr("duckdo://pair?v=1&c=4711&p=$port&h=fe80::1")
        // A failed pairing never sets paired, so the test waits for the pairing flag to drop
        // instead.
        compose.awaitReal { !vm.state.value.pairing }
        compose.onNodeWithText("Kopplung fehlgeschlagen", substring = true).assertExists()
    }

    @Test
    fun showsTheMacsRefusalOfAWrongCode() {
        pair("0000")
        compose.awaitReal { !vm.state.value.pairing }
        // MacStandIn answers 403 to a wrong code, and the screen shows this message for it.
        compose.onNodeWithText("Der Mac wartet gerade nicht auf eine Kopplung, oder der Code stimmt nicht.").assertExists()
        // A refused pairing must not store any Mac.
        assertNull(container.syncStateStore.load().mac)
    }
}

/**
 * Waits up to ten seconds of real time for [done], letting the main looper run in between: under
 * Robolectric waitUntil counts the paused clock, which passes before the Mac on loopback answers.
 */
internal fun ComposeTestRule.awaitReal(done: () -> Boolean) {
    // The deadline is measured in wall-clock time, 10,000 ms from the first call.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // check throws IllegalStateException("timed out") once the deadline has passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Runs pending main-looper work, so state changes and recomposition happen between polls.
        waitForIdle()
    }
}
