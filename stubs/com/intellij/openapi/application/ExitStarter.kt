// Stand-in for the IDE platform: ending the IDE process.
package com.intellij.openapi.application

import com.intellij.openapi.diagnostic.Logger
import kotlin.system.exitProcess

object ExitStarter {
  /** Ends the process at once; [restart] is not supported here. */
  @JvmStatic
  fun forceExitApplication(restart: Boolean) {
    Logger.getInstance(ExitStarter::class.java).info("Forced exit")
    exitProcess(0)
  }
}
