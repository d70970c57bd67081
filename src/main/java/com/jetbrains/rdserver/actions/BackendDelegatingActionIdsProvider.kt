/*
 * Declares the per-session questions the host asks to decide which backend actions a guest's
 * client is offered, what access each needs and which are refused; every method answers for one
 * RemoteProjectSession.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rdserver.core.RemoteProjectSession

/** Says which backend actions a guest's client gets, under which access requirements, and which are barred. */
interface BackendDelegatingActionIdsProvider {
  /**
   * Keyed by group id, each mapped to the rules that place actions into that group on the client.
   */
  fun getHintParentGroupIds(session: RemoteProjectSession): Map<String, Collection<AddToGroupRuleModel>>
  fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession): Set<String>
  fun getActionIds(session: RemoteProjectSession): Set<String>
  fun getAccessRequirements(actionId: String, session: RemoteProjectSession): AccessRequirements?
  fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean
  /**
   * Checks one shortcut of the action rather than the action as a whole.
   */
  fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean
}
