/*
 * Checks the default delegating action-id provider against a guest session on a demo project. Its
 * id tables are expected to be empty, and shortcuts whose first keystroke types a letter are
 * expected to be black-listed whatever the action.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.KeyStroke

class DefaultBackendDelegatingActionIdsProviderTest {
  private val provider: BackendDelegatingActionIdsProvider = DefaultBackendDelegatingActionIdsProvider()
  private val session = RemoteProjectSession(ClientId("guest"), ProjectImpl("demo"))

  /**
   * Builds a one- or two-keystroke shortcut from KeyStroke strings; a null second keystroke leaves
   * it single.
   */
  private fun shortcut(first: String, second: String? = null) =
    KeyboardShortcut(KeyStroke.getKeyStroke(first), second?.let { KeyStroke.getKeyStroke(it) })

  @Test
  fun `no action is delegated or barred by id while the tables are empty`() {
    assertTrue(provider.getActionIds(session).isEmpty())
    assertTrue(provider.getEditorActionWithImmediateResultIds(session).isEmpty())
    assertTrue(provider.getHintParentGroupIds(session).isEmpty())
    assertNull(provider.getAccessRequirements("EditorCopy", session))
    assertFalse(provider.isBlackListed("EditorCopy", session))
  }

  @Test
  fun `shortcuts that type letters are black-listed for every action`() {
    assertTrue(provider.isBlackListed("Find", shortcut("shift A"), session))
    // A plain letter as the first keystroke is enough, even when the second keystroke has ctrl.
    assertTrue(provider.isBlackListed("Find", shortcut("G", "ctrl D"), session))
    // Ctrl with or without shift, and shift on a function key, type no letter, so these are
    // expected to stay allowed.
    assertFalse(provider.isBlackListed("Find", shortcut("ctrl F"), session))
    assertFalse(provider.isBlackListed("Find", shortcut("ctrl shift A"), session))
    assertFalse(provider.isBlackListed("Find", shortcut("shift F1"), session))
  }
}
