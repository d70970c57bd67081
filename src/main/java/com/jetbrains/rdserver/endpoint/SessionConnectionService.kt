/*
 * Tracks the active collaborative session endpoint for a project and sets up the network paths a
 * guest can use to reach it. The endpoint sits in an atomic reference. relayUri, getSessionName
 * and relayUriAsync read it, and terminateSession ends its lifetime, records statistics and fires
 * sessionTerminated. buildConnectionStatus judges five connection methods through
 * checkConnectionMethod, a chain of checks that stops at the first failure. The TURN path runs
 * createTurnClient, then startTurnConnection, which allocates a relay and passes incoming QUIC
 * connections to a QuicConnectionHandler through acceptQuicConnections. Log and message texts come
 * from decryptString, which decodes entries of the companion string table once and caches them.
 */
package com.jetbrains.rdserver.endpoint

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.codeWithMe.lobby.ConnectionMethod
import com.jetbrains.codeWithMe.lobby.RelayAddress
import com.jetbrains.codeWithMe.lobby.ServerInfo
import com.jetbrains.codeWithMe.lobby.SessionResponse
import com.jetbrains.codeWithMe.lobby.TransportType
import com.jetbrains.codeWithMe.lobby.TurnServer
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.statistics.TelephonyStatisticsCollector
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.certificate.ConfirmationHandler
import com.jetbrains.rdserver.connection.ConnectionManager
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.telephony.BackendTelephonyManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.future.asCompletableFuture

/**
 * Project-level service with one instance per project, fetched through getInstance; the project is
 * used for telephony, statistics and lifetime lookups.
 */
@Service
class SessionConnectionService(val project: Project) {

    /**
     * Holds the active endpoint, or null when there is no session; every reader calls get() once
     * and works on that snapshot, so a concurrent change cannot mix two sessions within one call.
     */
    private val currentSession = AtomicReference<Endpoint>(null)
    /**
     * Read by the startAddressMonitoring loop on each tick; while it is null the loop skips its
     * callback and only waits.
     */
    private val lastServerAddress = AtomicReference<InetSocketAddress?>(null)

    /**
     * Fired by every terminateSession call, including calls made when no session was active.
     */
    val sessionTerminated = Signal<Unit>()

    /**
     * Recomputed on each access; null both when there is no session and when the session has no
     * uri.
     */
    val relayUri: URI? get() = currentSession.get()?.uri

    fun getCurrentSession(): Endpoint? {
        return currentSession.get()
    }

    /**
     * Returns null when no session is active.
     */
    fun getSessionName(): String? {
        return currentSession.get()?.name
    }

    /**
     * Does nothing to the session when none is active, but still fires sessionTerminated, so
     * subscribers see a signal on every call.
     */
    fun terminateSession() {
        val session = currentSession.get()
        if (session != null) {
            // Telephony state is queried only for sessions with a join link; sessions without one
            // report telephony as disabled to both statistics calls.
            val isTelephonyEnabled = if (session.joinLink != null) {
                BackendTelephonyManager.getInstance(project).isTelephonyEnabled().value
            } else false
            CodeWithMeLifecycleLogger.onSessionTerminated(project, session.name, isTelephonyEnabled)
            TelephonyStatisticsCollector.onCwmSessionEnded(project, isTelephonyEnabled)
            // Statistics are recorded first, while the session lifetime is still alive;
            // terminating the definition then ends everything bound to that lifetime.
            session.lifetimeDefinition.terminate()
        }
        sessionTerminated.fire()
    }

    /**
     * Returns an already completed future when the uri is known; otherwise it starts a background
     * progress task bound to the project lifetime and completes once a uri appears.
     */
    fun relayUriAsync(): CompletionStage<URI> {
        val uri = relayUri
        if (uri != null) {
            return CompletableFuture.completedFuture(uri)
        }
        return project.lifetime.startUnderBackgroundProgressAsync(
            CodeWithMePluginBundle.message(decryptString(-1879078733, 1879057207, 131741410938592L.toInt())),
            isIndeterminate = false,
            project = project,
        ) {
            var sessionUri = relayUri
            // Polls without a timeout, so the loop ends only when relayUri becomes non-null or the
            // coroutine is cancelled. Example: a uri that appears at 1.2 s is missed by the reads
            // at 0, 0.5 and 1.0 s and returned by the read at 1.5 s.
            while (sessionUri == null) {
                kotlinx.coroutines.delay(500L)
                sessionUri = relayUri
            }
            sessionUri
        }.asCompletableFuture()
    }

    /**
     * Launches on Lifetime.Eternal, so the subscription is tied to neither the project nor the
     * session lifetime; the call returns at once.
     */
    private fun subscribeLobbySession(lobbySessionClient: LobbySessionClient) {
        Lifetime.Eternal.launchBackground {
            lobbySessionClient.subscribe()
        }
    }

    /**
     * Judges each connection method on its own, so one method failing does not stop the others
     * from being checked. Each check writes one log block through checkConnectionMethod.
     */
    private fun buildConnectionStatus(
        serverInfo: ServerInfo,
        simpleStunServers: List<StunTurnUrl>,
        turnServers: List<TurnServer>
    ): ConnectionStatus {
        // One salt shared by every decryptString call in this method.
        val key = 125080845600887L.toInt()

        // WebSocket relay
        val isWsRelayAvailable = checkConnectionMethod(
            serverInfo,
            ConnectionMethod.WsRelay,
            decryptString(1486949925, 1486978744, key),
            decryptString(1486949922, 1486948801, key)
        )

        // Peer-to-peer QUIC
        val isStunAvailable = checkConnectionMethod(
            serverInfo,
            ConnectionMethod.Peer2PeerQuic,
            decryptString(1486949923, 1486966681, key),
            decryptString(1486949920, 1486967600, key),
            StunProbe,
            StunServerCheck(simpleStunServers)
        )

        // Jitsi Telephony
        val isJitsiTelephonyAvailable = checkConnectionMethod(
            serverInfo,
            ConnectionMethod.JitsiTelephony,
            decryptString(1486949921, 1486951265, key),
            decryptString(1486949934, 1486954167, key),
            JitsiProbe
        )

        // TCP Direct
        val isTcpDirectAvailable = checkConnectionMethod(
            serverInfo,
            ConnectionMethod.DirectTcp,
            decryptString(1486949935, -1486949481, key),
            decryptString(1486949932, 1486965274, key)
        )

        // TURN Relay
        val isTurnAvailable = checkConnectionMethod(
            serverInfo,
            ConnectionMethod.TurnRelayQuic,
            decryptString(1486949933, 1486962483, key),
            decryptString(1486949930, -1486966883, key),
            TurnProbe,
            TurnServerCheck(turnServers)
        )

        // The arguments are positional and come in a different order from the checks above, so
        // they must keep matching ConnectionStatus's parameter order: WS relay, direct TCP,
        // telephony, STUN, TURN.
        return ConnectionStatus(
            isWsRelayAvailable,
            isTcpDirectAvailable,
            isJitsiTelephonyAvailable,
            isStunAvailable,
            isTurnAvailable
        )
    }

    /**
     * Parses the URL, then resolves its host with a blocking InetAddress.getByName call, which
     * throws for an unknown host. An unparseable URL makes checkNotNull throw
     * IllegalStateException with a message that includes the URL.
     */
    private fun createTurnClient(
        turnClientLifetime: Lifetime,
        turnServerUrl: String,
        turnServerUsername: String,
        turnServerPassword: String,
    ): TurnClient {
        val key = 32572314396559L.toInt()
        val turnServer = checkNotNull(StunTurnUrl.tryParse(turnServerUrl)) {
            decryptString(717578707, 717570819, key) + turnServerUrl + ""
        }
        // The resolved address is logged so the actual relay endpoint appears in the log, not only
        // the configured URL.
        val turnServerAddress = InetSocketAddress(InetAddress.getByName(turnServer.host), turnServer.portNotNull)
        logger.info(decryptString(717578704, 717568011, key) + turnServerAddress.printToString())
        return TurnClient(turnClientLifetime, turnServerAddress, turnServerUsername, turnServerPassword)
    }

    /**
     * Allocates a relay on the TURN server for mappedAddress, then serves QUIC on the TURN
     * client's own socket, so guests arriving through the relay are accepted like direct peers.
     * The relayed address only exists after allocation, which is why allocation comes first.
     */
    private suspend fun startTurnConnection(
        turnConnectionLifetime: Lifetime,
        turnClient: TurnClient,
        mappedAddress: InetSocketAddress,
        connectionManager: ConnectionManager,
        sessionTokenProvider: () -> Pair<String, ByteArray>,
    ): RelayAddress {
        val relayConnectionInfo = turnClient.checkAndAllocate(mappedAddress)
        val datagramSocket = turnClient.socket
        val relayedAddress = relayConnectionInfo.relayedAddress
        val connectionDetails = RelayAddress(formatAddress(relayedAddress))

        // ConnectionCloser wraps the same turnClient and is called with a peer's address when that
        // connection's lifetime ends.
        acceptQuicConnections(
            turnConnectionLifetime,
            datagramSocket,
            TransportType.TurnRelayQuic,
            connectionManager,
            ConnectionCloser(turnClient),
            sessionTokenProvider
        )

        logger.info(decryptString(262897145, 262894334, 118085567953831L.toInt()) + relayedAddress)
        return connectionDetails
    }

    /** Accepts the guest's QUIC connections through [turnClient]; the guest then authenticates with the session token. */
    internal suspend fun connectViaTurn(
        lifetime: Lifetime,
        turnClient: TurnClient,
        serverAddress: InetSocketAddress,
        confirmationHandler: ConfirmationHandler,
        sessionTokenProvider: () -> Pair<String, ByteArray>,
    ): com.jetbrains.codeWithMe.J.k? {
        // Builds a new ConnectionManager from confirmationHandler on each call and discards the
        // RelayAddress returned by startTurnConnection.
        startTurnConnection(lifetime, turnClient, serverAddress, ConnectionManager(confirmationHandler), sessionTokenProvider)
        // Calls the token provider again and passes on only the first element of its pair. This
        // path always returns non-null despite the nullable return type.
        return com.jetbrains.codeWithMe.J.k(sessionTokenProvider().first)
    }

    /**
     * Creates a QuicServer over the given socket, bound to lifetime. One QuicConnectionHandler
     * instance receives every connection the server accepts. The advise subscription is removed
     * when lifetime ends. The termination callback defaults to null.
     */
    private fun acceptQuicConnections(
        lifetime: Lifetime,
        datagramSocketWrapper: IDatagramSocketWrapper,
        transportType: TransportType,
        connectionManager: ConnectionManager,
        onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null,
        sessionTokenProvider: () -> Pair<String, ByteArray>,
    ) {
        QuicServer(lifetime, datagramSocketWrapper).acceptSignal.advise(
            lifetime,
            QuicConnectionHandler(
                this,
                connectionManager,
                transportType,
                sessionTokenProvider,
                onConnectionLifetimeTermination
            )
        )
    }

    /**
     * Runs a background loop while lifetime is alive. On each tick (every 10 s by default) it
     * reads lastServerAddress and, if that is set, calls onAddressChanged. The callback runs on
     * every tick with an address, even when the address has not changed. The default callback does
     * nothing.
     */
    private fun startAddressMonitoring(
        lifetime: Lifetime,
        serverInfo: ServerInfo,
        delay: Duration = Duration.ofSeconds(10),
        onAddressChanged: suspend (Lifetime, InetSocketAddress) -> Unit = { _, _ -> }
    ) {
        logger.info(decryptString(-436678838, -436697142, 125366237071626L.toInt()))
        val simpleStunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
        val statusId = AtomicInteger(0)
        val cwmSocket = DatagramSocketWrapper(lifetime)
        val stunConnectionLifetime = SequentialLifetimes(lifetime)

        lifetime.launchBackground {
            while (lifetime.isAlive) {
                val address = lastServerAddress.get()
                if (address != null) {
                    // SequentialLifetimes.next() ends the lifetime it handed out on the previous
                    // tick, so at most one per-address lifetime is alive and work started by an
                    // earlier callback is cancelled.
                    onAddressChanged(stunConnectionLifetime.next(), address)
                }
                kotlinx.coroutines.delay(delay.toMillis())
            }
        }
    }

    /**
     * Records session-creation statistics. If the project has no permission manager, it logs an
     * error and returns before any statistics are written, so neither lifecycle nor telephony
     * events are recorded for that session.
     */
    private fun onSessionStarted(sessionResponse: SessionResponse) {
        val key = 29301745039136L.toInt()
        val permissionManager = PermissionManagerImpl.tryGetInstanceImpl(project)
        if (permissionManager == null) {
            logger.error(decryptString(-1478135454, 1478147087, key))
            return
        }
        // Permission statistics are gathered for ClientId.current, the client of the calling
        // context, not for a particular guest.
        val permissionManagerStatisticsData = permissionManager.getPermissionStatisticsData(
            ClientId.current
        )
        // As in terminateSession, telephony counts as enabled only when the response has a call
        // link and the telephony manager reports it on.
        val isTelephonyEnabled = if (sessionResponse.callLink != null) {
            BackendTelephonyManager.getInstance(project).isTelephonyEnabled().value
        } else false
        val isUnattendedHost = UnattendedHostManager.getInstance().isUnattendedMode
        CodeWithMeLifecycleLogger.onSessionCreated(
            project,
            sessionResponse.isUnattended,
            isTelephonyEnabled,
            permissionManagerStatisticsData,
            isUnattendedHost
        )
        TelephonyStatisticsCollector.onCwmSessionStarted(project, isTelephonyEnabled)
    }

    /**
     * Uses hostString, which returns the stored literal or hostname without a reverse DNS lookup,
     * followed by the port.
     */
    internal fun formatAddress(address: InetSocketAddress): String {
        val hostString = address.hostString
        val port = address.port
        return decryptString(-1178838278, -1178842964, 34004434918591L.toInt()) + hostString + "" + port
    }

    /**
     * Always runs the name, address and server-status checks first, then any extra checks in the
     * order passed. Each check returns a success flag and a log message. The method writes one log
     * entry made of a header, one line per check that ran, and a footer with the result.
     */
    private fun checkConnectionMethod(
        serverInfo: ServerInfo,
        connectionMethod: ConnectionMethod,
        serverName: String,
        serverAddress: String,
        vararg extraChecks: () -> Pair<Boolean, String>
    ): Boolean {
        val key = 46287853882640L.toInt()
        val checks = listOf<() -> Pair<Boolean, String>>(
            ServerNameCheck(serverName),
            ServerAddressCheck(serverAddress),
            ServerStatusCheck(serverInfo, connectionMethod),
            *extraChecks
        )

        var result = true
        val logBuilder = StringBuilder()
            .append(
                decryptString(-991343788, 991349821, key) + connectionMethod.name +
                    decryptString(-991343785, -991334803, key)
            )

        // Stops at the first failed check
        for (check in checks) {
            val (isSuccess, message) = check()
            // Overwritten on each check; because the loop breaks on the first false, the final
            // value is true only if every check passed. Example: for TURN, a failing server-status
            // check leaves TurnProbe and TurnServerCheck unrun, logs three message lines and
            // returns false.
            result = isSuccess
            logBuilder
                .append(message)
                .append('\n')
            if (!result) {
                break
            }
        }
        logBuilder
            .append(
                decryptString(-991343786, -991331215, key) + connectionMethod.name +
                    decryptString(-991343783, 991330857, key)
            )
            .append(result)
        logger.info(logBuilder.toString())
        return result
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SessionConnectionService = project.getService(SessionConnectionService::class.java)
        private const val DEFAULT_VALUE = 1
        /**
         * Filled once by the init block with 38 encoded entries. decodedStrings is a cache of the
         * same size that decryptString fills slot by slot.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Unpacks the encrypted string table from its packed form
        init {
            // The table has 38 slots; each chunk read below becomes the next slot, so the packed
            // sources must produce no more than 38 chunks.
            val strings = arrayOfNulls<String>(38)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // The first chunk has a fixed length; each later chunk's length is read from the
            // character that follows the previous chunk.
            var chunkLength = 7
            var position = -1
            var xorKey = 74
            var secondPart = false
            while (true) {
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The per-character mask cycles with period 7 and is combined with the current
                    // xorKey, so the same packed character decodes differently depending on its
                    // position within the chunk.
                    val mask = when (j % 7) {
                        0 -> 66
                        1 -> 1
                        2 -> 15
                        3 -> 111
                        4 -> 40
                        5 -> 64
                        else -> 27
                    }
                    chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Interned so that equal entries share one instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // While characters remain, the one at position gives the next chunk length, and
                // the loop continues from there.
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                // Two packed sources are processed in turn. After the first is used up, the state
                // is reset for the second with its own initial chunk length and xorKey, and the
                // loop exits when the second is used up.
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 16
                position = -1
                xorKey = 67
                secondPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(38)
        }

        /**
         * Kotlin runs companion property initializers and init blocks in textual order, so these
         * fields must stay below the init block that fills encodedStrings, or decryptString would
         * see an unfilled table.
         */
        @JvmField val stringOne: String = decryptString(1982945685, -1982922964, 98172379504607L.toInt())
        @JvmField val stringTwo: String = decryptString(1982945682, -1982923870, 98172379504607L.toInt())
        @JvmField val stringThree: String = decryptString(1982945683, -1982937929, 98172379504607L.toInt())
        @JvmField val stringFour: String = decryptString(1982945680, 1982953608, 98172379504607L.toInt())
        @JvmField val stringFive: String = decryptString(1982945681, 1982940304, 98172379504607L.toInt())
        @JvmField val stringSix: String = decryptString(1982945710, 1982933495, 98172379504607L.toInt())
        @Suppress("unused") private val stringSeven: String = decryptString(1982945711, 1982930590, 98172379504607L.toInt())
        @Suppress("unused") private val stringEight: String = decryptString(1982945708, -1982935521, 98172379504607L.toInt())
        @Suppress("unused") private val stringNine: String = decryptString(1982945709, 1982944294, 98172379504607L.toInt())
        @Suppress("unused") private val stringTen: String = decryptString(1982945706, -1982923318, 98172379504607L.toInt())
        @Suppress("unused") private val stringEleven: String = decryptString(1982945707, 1982950866, 98172379504607L.toInt())
        val logger: Logger = Logger.getInstance(SessionConnectionService::class.java)
        /**
         * Built once at class load from a decoded table entry.
         */
        val registryConfigProvider: OsRegistryConfigProvider = OsRegistryConfigProvider(
            decryptString(1982945684, -1982928255, 98172379504607L.toInt())
        )

        /**
         * Mutable static state, 0 by default, read only by isSessionRestricted.
         */
        @JvmStatic
        var mode: Int = 0

        @JvmStatic
        fun isSessionRestricted(): Int {
            return if (mode == 0) 13 else 0
        }

        // Decrypts a table entry on first use and caches it
        @JvmStatic
        internal fun decryptString(index: Int, key: Int, salt: Int): String {
            val slot: Int = (index xor salt xor 0xffffc651.toInt()) and 0xFFFF

            if (decodedStrings[slot] == null) {
                val charArray: CharArray = encodedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first character selects one substitution byte from
                // this 256-case table, which offsets both decoding states below.
                val decodeKeyByteCode = when (charArray[0].code and 0xFF) {
                        0 -> 227
                        1 -> 198
                        2 -> 119
                        3 -> 122
                        4 -> 184
                        5 -> 142
                        6 -> 76
                        7 -> 224
                        8 -> 131
                        9 -> 134
                        10 -> 211
                        11 -> 0
                        12 -> 44
                        13 -> 218
                        14 -> 173
                        15 -> 246
                        16 -> 24
                        17 -> 236
                        18 -> 33
                        19 -> 147
                        20 -> 167
                        21 -> 17
                        22 -> 113
                        23 -> 25
                        24 -> 248
                        25 -> 214
                        26 -> 130
                        27 -> 120
                        28 -> 69
                        29 -> 92
                        30 -> 225
                        31 -> 163
                        32 -> 1
                        33 -> 102
                        34 -> 252
                        35 -> 94
                        36 -> 187
                        37 -> 88
                        38 -> 172
                        39 -> 251
                        40 -> 86
                        41 -> 63
                        42 -> 255
                        43 -> 90
                        44 -> 192
                        45 -> 89
                        46 -> 101
                        47 -> 151
                        48 -> 79
                        49 -> 109
                        50 -> 5
                        51 -> 99
                        52 -> 204
                        53 -> 183
                        54 -> 232
                        55 -> 171
                        56 -> 6
                        57 -> 149
                        58 -> 191
                        59 -> 10
                        60 -> 97
                        61 -> 150
                        62 -> 45
                        63 -> 18
                        64 -> 200
                        65 -> 190
                        66 -> 58
                        67 -> 234
                        68 -> 8
                        69 -> 215
                        70 -> 59
                        71 -> 153
                        72 -> 11
                        73 -> 61
                        74 -> 54
                        75 -> 128
                        76 -> 7
                        77 -> 223
                        78 -> 127
                        79 -> 51
                        80 -> 160
                        81 -> 80
                        82 -> 55
                        83 -> 31
                        84 -> 176
                        85 -> 16
                        86 -> 15
                        87 -> 202
                        88 -> 254
                        89 -> 4
                        90 -> 186
                        91 -> 140
                        92 -> 36
                        93 -> 209
                        94 -> 85
                        95 -> 175
                        96 -> 32
                        97 -> 64
                        98 -> 43
                        99 -> 221
                        100 -> 222
                        101 -> 157
                        102 -> 125
                        103 -> 49
                        104 -> 84
                        105 -> 50
                        106 -> 143
                        107 -> 174
                        108 -> 228
                        109 -> 196
                        110 -> 189
                        111 -> 30
                        112 -> 72
                        113 -> 182
                        114 -> 48
                        115 -> 103
                        116 -> 108
                        117 -> 65
                        118 -> 12
                        119 -> 91
                        120 -> 133
                        121 -> 208
                        122 -> 220
                        123 -> 38
                        124 -> 165
                        125 -> 112
                        126 -> 205
                        127 -> 146
                        128 -> 82
                        129 -> 132
                        130 -> 35
                        131 -> 87
                        132 -> 47
                        133 -> 229
                        134 -> 13
                        135 -> 62
                        136 -> 181
                        137 -> 247
                        138 -> 71
                        139 -> 74
                        140 -> 121
                        141 -> 207
                        142 -> 145
                        143 -> 156
                        144 -> 34
                        145 -> 152
                        146 -> 137
                        147 -> 118
                        148 -> 111
                        149 -> 3
                        150 -> 201
                        151 -> 213
                        152 -> 233
                        153 -> 68
                        154 -> 115
                        155 -> 240
                        156 -> 126
                        157 -> 37
                        158 -> 116
                        159 -> 9
                        160 -> 210
                        161 -> 105
                        162 -> 212
                        163 -> 158
                        164 -> 104
                        165 -> 154
                        166 -> 178
                        167 -> 96
                        168 -> 161
                        169 -> 199
                        170 -> 73
                        171 -> 129
                        172 -> 27
                        173 -> 168
                        174 -> 242
                        175 -> 141
                        176 -> 123
                        177 -> 19
                        178 -> 159
                        179 -> 21
                        180 -> 56
                        181 -> 166
                        182 -> 14
                        183 -> 244
                        184 -> 241
                        185 -> 41
                        186 -> 22
                        187 -> 237
                        188 -> 231
                        189 -> 219
                        190 -> 75
                        191 -> 195
                        192 -> 245
                        193 -> 235
                        194 -> 144
                        195 -> 28
                        196 -> 180
                        197 -> 42
                        198 -> 164
                        199 -> 179
                        200 -> 230
                        201 -> 106
                        202 -> 138
                        203 -> 66
                        204 -> 57
                        205 -> 185
                        206 -> 188
                        207 -> 39
                        208 -> 194
                        209 -> 243
                        210 -> 67
                        211 -> 238
                        212 -> 155
                        213 -> 117
                        214 -> 100
                        215 -> 77
                        216 -> 53
                        217 -> 78
                        218 -> 95
                        219 -> 83
                        220 -> 40
                        221 -> 110
                        222 -> 135
                        223 -> 193
                        224 -> 93
                        225 -> 60
                        226 -> 197
                        227 -> 46
                        228 -> 249
                        229 -> 124
                        230 -> 253
                        231 -> 226
                        232 -> 239
                        233 -> 216
                        234 -> 217
                        235 -> 29
                        236 -> 250
                        237 -> 23
                        238 -> 177
                        239 -> 26
                        240 -> 98
                        241 -> 114
                        242 -> 170
                        243 -> 107
                        244 -> 2
                        245 -> 148
                        246 -> 206
                        247 -> 139
                        248 -> 52
                        249 -> 70
                        250 -> 136
                        251 -> 20
                        252 -> 203
                        253 -> 169
                        254 -> 81
                        else -> 162
                    }
                // Two 8-bit states come from the low byte and the second byte of key xor salt,
                // each minus the substitution byte and wrapped into 0..255. Example: a low byte of
                // 10 with a substitution byte of 20 gives -10, wrapped to 246.
                val mixedKey = key xor salt
                var currentState = (mixedKey and 0xFF) - decodeKeyByteCode
                if (currentState < 0) {
                    currentState += 256
                }
                var nextState = ((mixedKey and 0xFFFF) ushr 8) - decodeKeyByteCode
                if (nextState < 0) {
                    nextState += 256
                }
                // Even indices use currentState and odd indices use nextState. After each
                // character, its state is rotated right by 3 bits within 8 bits and XORed with the
                // just-decoded character; for example, a state of 1 rotates to 32 before the XOR.
                // Each character therefore depends on every earlier character of the same parity.
                for (i in charArray.indices) {
                    when (i % 2) {
                        0 -> {
                            charArray[i] = (charArray[i].code xor currentState).toChar()
                            currentState = (((currentState ushr 3) or (currentState shl 5)) xor charArray[i].code) and 0xFF
                        }
                        else -> {
                            charArray[i] = (charArray[i].code xor nextState).toChar()
                            nextState = (((nextState ushr 3) or (nextState shl 5)) xor charArray[i].code) and 0xFF
                        }
                    }
                }
                // Interned and stored, so each slot is decoded at most once per call sequence that
                // finds it empty.
                decodedStrings[slot] = String(charArray).intern()
            }

            // Non-null here because the slot was either already filled or filled just above.
            return decodedStrings[slot]!!
        }
    }
}
