package de.aldevo.duckdo.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import de.aldevo.duckdo.mobile.core.SyncProtocol
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * Kopplung mit einem Mac: die im WLAN gefundenen Macs (gesucht, solange der Bildschirm offen ist),
 * Adresse, Port und der am Mac angezeigte Code, oder der QR-Code des Macs.
 */
@Composable
fun PairingScreen(
    state: UiState,
    onPair: (host: String, port: Int, code: String) -> Unit,
    onPairQr: (String) -> Unit,
    onStartDiscovery: () -> Unit,
    onStopDiscovery: () -> Unit,
    onBack: () -> Unit,
) {
    DisposableEffect(Unit) {
        onStartDiscovery()
        onDispose { onStopDiscovery() }
    }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf(SyncProtocol.DEFAULT_PORT.toString()) }
    var code by rememberSaveable { mutableStateOf("") }
    // A cancelled scan returns no contents and changes nothing.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(onPairQr)
    }
    // The steps: pick a Mac, enter its code, pair; all done once a Mac is paired.
    val current = when {
        state.paired != null -> 3
        state.pairing -> 2
        host.isNotBlank() -> 1
        else -> 0
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        ScreenHeader("Koppeln", "‹ Einstellungen", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                listOf("Mac wählen", "Code eingeben", "Koppeln").forEachIndexed { i, label ->
                    Step(
                        label,
                        when {
                            i < current -> StepState.DONE
                            i == current -> StepState.ACTIVE
                            else -> StepState.PENDING
                        },
                    )
                }
            }
            state.paired?.let {
                Text("Gekoppelt mit ${it.deviceName}.", color = DuckDo.done, fontSize = 14.sp)
            }

            Label("IM WLAN GEFUNDEN")
            if (state.discovered.isEmpty()) {
                Text("Suche nach Macs mit DuckDo …", color = DuckDo.textTertiary, fontSize = 14.sp)
            }
            state.discovered.forEach { mac ->
                val picked = mac.host == host && mac.port.toString() == port
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(DuckDo.surface, RoundedCornerShape(16.dp))
                        .border(1.dp, if (picked) DuckDo.accent else DuckDo.ink(0.06f), RoundedCornerShape(16.dp))
                        .clickable {
                            host = mac.host
                            port = mac.port.toString()
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text(mac.name, color = DuckDo.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${mac.host}:${mac.port}", color = DuckDo.textSecondary, fontSize = 13.sp)
                }
            }

            Label("ADRESSE UND CODE")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InputField(host, { host = it.trim() }, "Adresse des Macs", Modifier.weight(1f), KeyboardType.Uri)
                InputField(port, { port = it.filter(Char::isDigit) }, "Port", Modifier.width(90.dp), KeyboardType.Number)
            }
            InputField(code, { code = it }, "Code vom Mac", keyboardType = KeyboardType.Number)
            val portNumber = port.toIntOrNull()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton(
                    if (state.pairing) "Koppeln …" else "Koppeln",
                    { onPair(host, portNumber ?: SyncProtocol.DEFAULT_PORT, code) },
                    enabled = !state.pairing && host.isNotBlank() && code.isNotBlank() && portNumber != null,
                )
                ActionButton(
                    "QR-Code scannen",
                    {
                        scanner.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt("QR-Code auf der Sync-Seite des Macs")
                                .setBeepEnabled(false)
                                .setCaptureActivity(PortraitCaptureActivity::class.java),
                        )
                    },
                    enabled = !state.pairing,
                )
            }
        }
        MessageLine(state.message)
    }
}

/** One pairing step: a dot (ticked when done, accent while active) and its label. */
@Composable
private fun Step(label: String, step: StepState) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier
                .size(18.dp)
                .background(
                    when (step) {
                        StepState.DONE -> DuckDo.done
                        StepState.ACTIVE -> DuckDo.accent
                        StepState.PENDING -> Color.Transparent
                    },
                    CircleShape,
                )
                .border(1.5.dp, if (step == StepState.PENDING) DuckDo.ink(0.3f) else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (step == StepState.DONE) Text("✓", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            label,
            color = if (step == StepState.PENDING) DuckDo.textTertiary else DuckDo.textPrimary,
            fontSize = 13.sp,
        )
    }
}
