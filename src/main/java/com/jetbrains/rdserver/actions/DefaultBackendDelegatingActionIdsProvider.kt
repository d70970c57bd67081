package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.isSingleFirstLetter
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.Logger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rdserver.core.RemoteProjectSession

class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
  companion object {
    private val logger: Logger = getLogger<DefaultBackendDelegatingActionIdsProvider>()

    private val PARENT_GROUP_HINTS: Map<String, List<AddToGroupRuleModel>> = emptyMap()

    private val EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS: Map<String, AccessRequirements.Listed> = emptyMap()

    private val ACTION_IDS: Map<String, AccessRequirements> = emptyMap()

    private val BLACK_LISTED_ACTION_IDS: Set<String> = emptySet()

    private val WEAK_BLACK_LISTED_ACTION_IDS: Map<String, AccessRequirements.Listed> = emptyMap()

    private val BLACK_LISTED_SUBSTRINGS: Set<String> = emptySet()

    private val BLACK_LISTED_SHORTCUTS: Map<Shortcut, String> = emptyMap()

    private fun RuntimeException.passThrough(): RuntimeException = this
  }

  /**
   * The same shared map is returned for every session.
   */
  override fun getHintParentGroupIds(session: RemoteProjectSession): Map<String, Collection<AddToGroupRuleModel>> {
    return PARENT_GROUP_HINTS
  }

  override fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession): Set<String> {
    return EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.keys
  }

  override fun getActionIds(session: RemoteProjectSession): Set<String> {
    return ACTION_IDS.keys
  }

  /**
   * Lookup order sets precedence: an id in ACTION_IDS wins over the editor map, which wins over
   * the weak black list; null when no map has the id.
   */
  override fun getAccessRequirements(actionId: String, session: RemoteProjectSession): AccessRequirements? {
    val mainMatch = ACTION_IDS[actionId]

    if (mainMatch != null) {
      return mainMatch
    }

    val editorOverride = EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS[actionId]

    if (editorOverride != null) {
      return editorOverride
    }

    // A weakly black-listed id still gets access requirements here, although isBlackListed reports
    // it as black-listed.
    val weakOverride = WEAK_BLACK_LISTED_ACTION_IDS[actionId]

    if (weakOverride != null) {
      return weakOverride
    }

    return null
  }

  override fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean {
    val key = 36039814655999L
    // All three checks run before combining so the trace message can report each flag separately.
    val blackListing = BLACK_LISTED_ACTION_IDS.contains(actionId)
    val weak = WEAK_BLACK_LISTED_ACTION_IDS.containsKey(actionId)
    // Substring match: any id containing a listed fragment is black-listed.
    val contains = BLACK_LISTED_SUBSTRINGS.any { actionId.contains(it) }

    val reason = blackListing || weak || contains

    if (reason) {
      val l = logger

      // Checking the level first skips building the message string when tracing is off.
      if (l.isEnabled(LogLevel.Trace)) {
        l.log(
          LogLevel.Trace,
          decryptString(744084390 - 8980, -744084390 - -11537, key.toInt()) + actionId +
            decryptString(744084390 - 8979, 744084390 - 8902, key.toInt()) + blackListing +
            decryptString(744084390 - 8982, 744084390 - 18388, key.toInt()) + weak +
            decryptString(744084390 - 8981, -744084390 - -16548, key.toInt()) + contains,
          null
        )
      }
    }

    return reason
  }

  override fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean {
    return when {
      // Upper-letter and single-first-letter shortcuts are black-listed for every action, before
      // the reserved-shortcut map is consulted.
      isUpperLetter(shortcut) -> true

      isSingleFirstLetter(shortcut) -> true

      else -> {
        // A listed shortcut is reserved for its mapped action; any other action using it is black-listed.
        val blackListed = BLACK_LISTED_SHORTCUTS[shortcut]
          ?: return false

        // True only when the shortcut is reserved for a different action id.
        blackListed != actionId
      }
    }
  }
}
