// Stand-in for the IDE platform: how a tool window is served to a client, and the extractors that
// turn a tool window into a view model for one.
package com.intellij.ui.viewModel.extraction

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName

enum class ToolWindowExtractorMode {
  /** The client shows the tool window from its view model. */
  MIRROR,
  /** The client cannot show the tool window. */
  UNSUPPORTED;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}

interface ToolWindowViewModelExtractor {
  fun isApplicable(toolWindowId: String?, clientId: ClientId?): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}
