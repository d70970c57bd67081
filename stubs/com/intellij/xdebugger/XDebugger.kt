// Stand-in for the IDE platform: a debugger session and the process it drives.
package com.intellij.xdebugger

import com.intellij.xdebugger.frame.XValueMarkerProvider

interface XDebugSession

abstract class XDebugProcess(val session: XDebugSession) {
  /** What lets the user mark objects of this debugger, or null when it cannot. */
  open fun createValueMarkerProvider(): XValueMarkerProvider<*, *>? = null
}
