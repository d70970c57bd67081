package com.jetbrains.rd.actions

/** What a guest must be allowed before an action runs for them. */
abstract class AccessRequirements {
  /** The access levels the action needs, listed. */
  data class Listed(val levels: List<AccessLevelMarker>) : AccessRequirements()
}
