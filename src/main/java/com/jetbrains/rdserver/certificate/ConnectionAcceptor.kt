/*
 * Opens a server socket for incoming connections and hands each accepted socket to a
 * ConnectionManager on a background daemon thread. listen fills in a loopback address, and a port
 * from NetUtil, when none is given. bindServer then binds the socket, ties closing the channel and
 * interrupting the thread to the Lifetime, and returns the port actually bound. If binding fails,
 * it logs which processes hold the port and rethrows the BindException. All log text and the
 * thread name come from decryptString, which decodes entries of a static table built once in the
 * companion's init block and caches the results.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ConnectionManager
import kotlinx.coroutines.runBlocking
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/**
 * Apart from the constant defaultPort, instances hold no state, so separate calls to listen share
 * nothing but the companion's string caches.
 */
@Service
class ConnectionAcceptor {
    companion object {
        /**
         * Both tables have 25 entries and are indexed by the same slot computed in decryptString,
         * so a slot of 25 or more throws.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(25)
        private val decryptedStrings: Array<String?> = arrayOfNulls(25)
        private val chunkMasks = intArrayOf(100, 76, 87, 21, 96, 88, 75)

        // Unpacks the two packed string segments into the encrypted string table.
        init {
            // count keeps running across both segments, so the second segment's chunks are stored
            // after the first segment's in encryptedStrings.
            var count = 0
            for ((data, firstLength, seed) in listOf(Triple("", 8, 10), Triple("", 47, 117))) {
                var position = -1
                var length = firstLength
                // Each segment is a run of chunks. The first chunk's length comes from the triple,
                // and each later chunk is preceded by one char whose code is its length.
                while (true) {
                    // Steps over that length char, or from -1 to 0 for the first chunk.
                    position++
                    val chars = data.substring(position, position + length).toCharArray()
                    var i = 0
                    do {
                        // Each char is XORed with seed xor a mask picked by i % 7, so the mask
                        // pattern repeats every seven chars.
                        chars[i] = (chars[i].code xor (seed xor chunkMasks[i % 7])).toChar()
                        i++
                    } while (i < chars.size)
                    encryptedStrings[count++] = String(chars).intern()
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                }
            }
        }

        private val log = Logger.getInstance(ConnectionAcceptor::class.java)

        private val decryptKeys = intArrayOf(
            84, 116, 112, 241, 5, 52, 229, 222, 217, 124,
            148, 191, 11, 87, 203, 137, 177, 209, 7, 33,
            59, 57, 239, 28, 134, 221, 250, 74, 96, 183,
            108, 70, 245, 198, 207, 143, 117, 244, 147, 93,
            118, 158, 227, 223, 94, 81, 184, 19, 107, 58,
            120, 205, 88, 35, 178, 55, 106, 4, 242, 237,
            119, 185, 204, 90, 75, 29, 76, 187, 45, 145,
            164, 236, 132, 127, 163, 246, 218, 10, 22, 62,
            210, 213, 95, 18, 43, 61, 30, 50, 208, 100,
            46, 230, 243, 63, 141, 189, 254, 226, 32, 202,
            8, 196, 215, 153, 3, 125, 159, 129, 182, 13,
            157, 79, 91, 73, 1, 109, 54, 103, 200, 102,
            170, 176, 40, 149, 180, 146, 216, 17, 121, 113,
            51, 173, 49, 60, 169, 138, 15, 66, 130, 31,
            231, 99, 115, 98, 21, 122, 154, 24, 211, 190,
            167, 162, 104, 252, 225, 126, 56, 232, 197, 67,
            42, 39, 188, 23, 68, 151, 181, 220, 14, 135,
            249, 38, 251, 47, 214, 201, 142, 224, 123, 12,
            255, 140, 114, 193, 27, 128, 168, 174, 80, 25,
            16, 9, 234, 172, 179, 206, 133, 155, 34, 37,
            89, 101, 110, 212, 240, 161, 69, 194, 2, 65,
            85, 92, 171, 152, 253, 166, 175, 71, 160, 150,
            156, 195, 83, 238, 228, 233, 136, 165, 44, 144,
            78, 186, 105, 77, 36, 64, 111, 131, 0, 86,
            6, 247, 219, 72, 26, 20, 235, 97, 139, 82,
            53, 41, 192, 199, 48, 248
        )

        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot is masked to 16 bits and indexes both the encrypted table and the cache.
            val slot = (index xor key xor 0xffffc5a0.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // Indexing by the low byte of the first encrypted char keeps the lookup within the
                // 256 entries of decryptKeys.
                val shift = decryptKeys[chars[0].code and 0xff]
                val mixed = seed xor key
                // Subtracting shift can go negative; adding 256 wraps it back into 0..255. For
                // example, a low byte of 10 with shift 20 gives -10, which becomes 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and mixes in the char just decoded, so
                        // each key depends on every earlier char of the same parity. For example,
                        // key 1 with decoded char 0 becomes 32.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The result is cached per slot, so later calls skip the decoding and return the
                // same interned string.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    private val defaultPort: Int = 5990

    /**
     * Only logs and returns on non-Linux systems, or on Linux when the port is not positive.
     * Otherwise it looks up the processes using the port and logs each process id with its
     * description when one can be found.
     */
    private suspend fun openFirewallPort(address: InetSocketAddress) {
        val stringKey = 27540849046457L.toInt()
        val port = address.port

        if (SystemInfo.isLinux) {
            if (port <= 0) {
                log.warn(decryptString(-1518708090 - 25716, -1518708090 + -(-14885).toChar().code, stringKey) + port)
                return
            }
        } else {
            log.info(decryptString(-1518708090 - 25715, -1518708090 - 26324, stringKey))
            return
        }

        // runGuarded yields null only when the lookup threw, which gives a failed lookup a
        // different warning from an empty result.
        val processIds = runGuarded { findProcessIdsUsingPort(port) }
        if (processIds == null) {
            log.warn(decryptString(-1518708090 - 25713, 1518708090 + (-23846).toChar().code, stringKey) + port +
                decryptString(-1518708090 - 25714, 1518708090 + 26084, stringKey))
            return
        }
        if (processIds.isEmpty()) {
            log.warn(decryptString(-1518708090 - 25711, 1518708090 + (-23704).toChar().code, stringKey) + port)
            return
        }
        log.info(decryptString(-1518708090 - 25712, -1518708090 - 27587, stringKey) + port +
            decryptString(-1518708090 - 25725, -1518708090 - 27076, stringKey) + processIds.joinToString())

        // A failed description lookup for one pid is logged and the loop goes on to the next pid.
        for (pid in processIds) {
            log.warn("$port${decryptString(-1518708090 - 25726, 1518708090 + 28796, stringKey)}$pid" +
                decryptString(-1518708090 - 25723, 1518708090 + (-12180).toChar().code, stringKey))
            val description = runGuarded { getProcessDescription(pid) }
            if (description == null) {
                log.warn(decryptString(-1518708090 - 25724, -1518708090 + -(-13230).toChar().code, stringKey) + pid)
            } else {
                log.warn("$port${decryptString(-1518708090 - 25721, 1518708090 + (-22219).toChar().code, stringKey)}$pid" +
                    decryptString(-1518708090 - 25722, -1518708090 + -(-26976).toChar().code, stringKey) + description)
            }
        }
    }

    /**
     * ControlFlowException and cancellation are rethrown so that IDE control flow and coroutine
     * cancellation still propagate. Any other throwable is logged and becomes null, so callers
     * cannot tell a failure from an action that itself returned null.
     */
    private suspend fun <T> runGuarded(action: suspend () -> T): T? {
        return try {
            action()
        } catch (e: Throwable) {
            if (e is ControlFlowException) throw e
            if (e is CancellationException) throw e
            log.warn(e)
            null
        }
    }

    private fun passThrough(e: Throwable) = e


    fun listen(
        lifetime: Lifetime,
        connectionManager: ConnectionManager,
        address: InetAddress? = null,
        port: Int? = null,
        autoAcceptConnection: Boolean = false,
        acceptAnySession: Boolean = false,
        sessionTokenProvider: () -> Pair<String, ByteArray> = { "" to ByteArray(0) }
    ): Pair<InetAddress, Int> {
        // A null address means loopback only, and a null port means NetUtil is asked for one,
        // starting from defaultPort.
        val resolvedAddress = address ?: InetAddress.getLoopbackAddress()
        val resolvedPort = port ?: NetUtil.findFirstAvailablePort(resolvedAddress, defaultPort)

        return bindServer(
            lifetime,
            resolvedPort,
            connectionManager,
            autoAcceptConnection,
            acceptAnySession,
            resolvedAddress,
            sessionTokenProvider
        )
    }

    private fun bindServer(
        lifetime: Lifetime,
        port: Int,
        connectionManager: ConnectionManager,
        autoAcceptConnection: Boolean,
        acceptAnySession: Boolean,
        address: InetAddress,
        sessionTokenProvider: () -> Pair<String, ByteArray>
    ): Pair<InetAddress, Int> {
        val stringKey = 38162751461978L.toInt()
        // A request for port 0 leaves the suffix empty, because the real port is known only after
        // bind.
        val portSuffix = if (port > 0) {
            decryptString(-1967098560 - -(-5441).toChar().code, 1967098560 - (-7819).toChar().code, stringKey) + port
        } else ""
        log.info(decryptString(-1967098560 - -(-5444).toChar().code, 1967098560 - (-28179).toChar().code, stringKey) + portSuffix)

        val serverSocketChannel = ServerSocketChannel.open()
        // Set before bind, because this option only affects a later bind.
        serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
        val requested = InetSocketAddress(address, port)
        try {
            serverSocketChannel.bind(requested)
        } catch (be: BindException) {
            // Closes the unbound channel before running the diagnostics; runBlocking holds the
            // caller until they finish, and the rethrow then makes listen fail.
            serverSocketChannel.close()
            runBlocking { openFirewallPort(requested) }
            throw be
        }
        // With a requested port of 0 the system picks the port, for example 54321, and actualPort
        // reports that value to the caller and to connectionManager.
        val bound = serverSocketChannel.localAddress as InetSocketAddress
        val actualPort = bound.port

        // Closing the channel on termination makes a blocked accept throw, which ends the loop
        // below.
        lifetime.onTermination(serverSocketChannel::close)

        log.info(decryptString(-1967098560 - -(-5454).toChar().code, -1967098560 - -(-26625).toChar().code, stringKey) +
            bound.hostString + "" + actualPort)

        val listenerThread = thread(start = true,
            isDaemon = true,
            name = decryptString(-1967098560 - -(-5453).toChar().code, 1967098560 - (-22700).toChar().code, stringKey)) {
            // connectionManager.accept runs on this same thread, so the next accept waits until
            // the previous call returns.
            while (serverSocketChannel.isOpen) {
                val socket = serverSocketChannel.accept()
                connectionManager.accept(lifetime, socket, actualPort, autoAcceptConnection, acceptAnySession, sessionTokenProvider)
            }
        }
        // Interrupting a thread blocked in accept on this interruptible channel also closes the
        // channel.
        lifetime.onTermination(listenerThread::interrupt)

        // Returns the resolved address, not the bound host string, paired with the port actually
        // bound.
        return address to actualPort
    }

}
