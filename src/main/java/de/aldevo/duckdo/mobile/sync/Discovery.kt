package de.aldevo.duckdo.mobile.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import de.aldevo.duckdo.mobile.core.SyncProtocol
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Findet Macs im lokalen Netz per DNS-SD ([SyncProtocol.SERVICE_TYPE]) über Androids NsdManager.
 * Ohne NSD-Dienst auf dem Gerät bleibt die Suche leer.
 */
class Discovery(context: Context) {
    private val context = context.applicationContext

    /** Erst bei der ersten Suche geholt, damit das Anlegen nie scheitert. */
    private val nsd: NsdManager? by lazy {
        runCatching { context.getSystemService(Context.NSD_SERVICE) as? NsdManager }.getOrNull()
    }

    /** Jeder gefundene und aufgelöste Mac; die Suche endet, wenn der Sammler abbricht. */
    fun discover(): Flow<DiscoveredMac> = callbackFlow {
        val manager = nsd
        if (manager == null) {
            close()
            return@callbackFlow
        }

        fun resolve(service: NsdServiceInfo) {
            @Suppress("DEPRECATION")
            manager.resolveService(service, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    // Before Android 14 only one resolve runs at a time: try again shortly.
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) launch { delay(RETRY_MS); resolve(service) }
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    val host = hostOf(info) ?: return
                    trySend(DiscoveredMac(info.serviceName, host, info.port))
                }
            })
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceFound(info: NsdServiceInfo) = resolve(info)
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                close()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        runCatching { manager.discoverServices(SyncProtocol.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { close() }
        awaitClose { runCatching { manager.stopServiceDiscovery(listener) } }
    }

    /** Die Adresse des Dienstes, IPv4 bevorzugt (SyncClient setzt sie ohne Klammern in die URL). */
    private fun hostOf(info: NsdServiceInfo): String? {
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(info.host)
        }
        return (addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull())?.hostAddress
    }

    private companion object {
        const val RETRY_MS = 300L
    }
}
