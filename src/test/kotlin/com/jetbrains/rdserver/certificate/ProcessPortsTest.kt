package com.jetbrains.rdserver.certificate

import com.intellij.openapi.util.SystemInfo
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class ProcessPortsTest {
  @Test
  fun `the process holding a port is found with its command line`() {
    assumeTrue(SystemInfo.isLinux)
    ServerSocket().use { server ->
      server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
      val pid = ProcessHandle.current().pid()
      val holders = checkNotNull(findProcessIdsUsingPort(server.localPort))
      assertTrue(pid in holders, "$holders")
      assertTrue(getProcessDescription(pid)!!.contains("java"))
    }
  }
}
