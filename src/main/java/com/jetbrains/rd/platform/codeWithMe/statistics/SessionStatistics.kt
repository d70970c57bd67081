/*
 * Records lifecycle events of a session and of its call as info lines in the IDE log, one line per
 * call, each object logging under its own class. Nothing is stored or counted.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/** Usage events of the session's lifecycle, written to the log. */
object CodeWithMeLifecycleLogger {
  /**
   * All four flags are written as name=value pairs; permissions is printed by its toString, or as
   * null when none is given.
   */
  fun onSessionCreated(project: Project, isUnattended: Boolean, telephony: Boolean, permissions: Any?, isUnattendedHost: Boolean) =
    logger<CodeWithMeLifecycleLogger>().info("Session created in ${project.name}: unattended=$isUnattended, " +
      "telephony=$telephony, permissions=$permissions, unattendedHost=$isUnattendedHost")

  fun onSessionStarted(project: Project, sessionId: String, unattended: Boolean) =
    logger<CodeWithMeLifecycleLogger>().info("Session $sessionId started in ${project.name}: unattended=$unattended")

  /**
   * A null name is printed as the word null in the line.
   */
  fun onSessionTerminated(project: Project, name: String?, telephony: Boolean) =
    logger<CodeWithMeLifecycleLogger>().info("Session $name terminated in ${project.name}: telephony=$telephony")
}

/** Usage events of the call beside the session, written to the log. */
object TelephonyStatisticsCollector {
  /**
   * Started and ended lines for the same project differ only in their verb.
   */
  fun onCwmSessionStarted(project: Project, telephony: Boolean) =
    logger<TelephonyStatisticsCollector>().info("Session started in ${project.name}: telephony=$telephony")

  fun onCwmSessionEnded(project: Project, telephony: Boolean) =
    logger<TelephonyStatisticsCollector>().info("Session ended in ${project.name}: telephony=$telephony")
}
