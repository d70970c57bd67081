// Stand-in for the IDE platform: facts about the operating system this runs on.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val isLinux: Boolean = System.getProperty("os.name").startsWith("Linux")
}
