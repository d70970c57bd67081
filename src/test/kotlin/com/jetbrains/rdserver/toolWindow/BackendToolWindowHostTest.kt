/*
 * Tests helpers of the backend tool-window host. They cover the mapping of access levels to the
 * client model and updateMap, which brings a viewable map to the contents of a plain map. They
 * also cover lookups of view-model extractors and tool-window factories by tool-window id.
 * Extensions are registered under a lifetime that tearDown terminates, so each test's
 * registrations end with that test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A public top-level class, so that ToolWindowEP can load it by its class name.
 */
class TerminalToolWindowFactory : ToolWindowFactory

class BackendToolWindowHostTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() = lifetime.terminate()

  @Test
  fun `each access level maps to the client's level of the same name`() {
    // Holds for every entry, so the two enums must match name for name.
    for (level in ToolWindowAccessLevel.entries) assertEquals(level.name, level.toRdAccessLevel().name)
    assertEquals(RdToolWindowAccessLevel.Readonly, ToolWindowAccessLevel.Readonly.toRdAccessLevel())
  }

  @Test
  fun `updateMap leaves the target holding exactly the new entries`() {
    val target = ViewableMap<String, Int>().apply { put("gone", 1); put("kept", 2) }
    val removed = mutableListOf<String>()
    // Records removals, to show that a key missing from the new map is removed and not left
    // behind.
    target.advise(lifetime) { if (it is IViewableMap.Event.Remove) removed += it.key }
    // kept changes from 2 to 3 without a removal event, new is added, and gone is the one key
    // removed.
    updateMap(target, mapOf("kept" to 3, "new" to 4))
    assertEquals(mapOf("kept" to 3, "new" to 4), target.toMap())
    assertEquals(listOf("gone"), removed)
  }

  @Test
  fun `the extractor and the factory of a tool window are found by its id`() {
    val extractor = object : ToolWindowViewModelExtractor {
      override fun isApplicable(toolWindowId: String?, clientId: ClientId?) = toolWindowId == "Terminal"
    }
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(extractor, lifetime)
    val plugin = object : PluginDescriptor {
      // The test's own class loader, through which the factory's class name is resolved.
      override val pluginClassLoader: ClassLoader = javaClass.classLoader
    }
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Terminal", TerminalToolWindowFactory::class.java.name, plugin), lifetime)

    assertSame(extractor, findViewModelExtractor("Terminal", ClientId.localId))
    assertNull(findViewModelExtractor("Project", ClientId.localId))
    // An applicable extractor gives MIRROR mode, while Project has none and is expected to be
    // unsupported.
    assertEquals(ToolWindowExtractorMode.MIRROR, getBackendToolWindowModeForCurrentClientId("Terminal"))
    assertTrue(getBackendToolWindowModeForCurrentClientId("Project").isUnsupported)
    // The factory is created from the class name registered for Terminal; an unknown id gives
    // null.
    assertTrue(findToolWindowFactory("Terminal") is TerminalToolWindowFactory)
    assertNull(findToolWindowFactory("Project"))
  }
}
