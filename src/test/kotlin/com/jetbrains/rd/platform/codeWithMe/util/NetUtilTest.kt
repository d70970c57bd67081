package com.jetbrains.rd.platform.codeWithMe.util

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class NetUtilTest {
  @Test
  fun `a port in use is skipped`() {
    val loopback = InetAddress.getLoopbackAddress()
    ServerSocket().use { busy ->
      busy.bind(InetSocketAddress(loopback, 0))
      assertTrue(NetUtil.findFirstAvailablePort(loopback, busy.localPort) > busy.localPort)
    }
  }
}
