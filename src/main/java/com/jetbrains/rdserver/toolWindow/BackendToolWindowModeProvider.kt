package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode

/** Decides how a tool window is served to a client: mirrored when a view-model extractor applies to it, else unsupported. */
object BackendToolWindowModeProvider {
  fun getBackendToolWindowMode(toolWindowId: String?, clientId: ClientId): ToolWindowExtractorMode =
    if (findViewModelExtractor(toolWindowId, clientId) != null) ToolWindowExtractorMode.MIRROR else ToolWindowExtractorMode.UNSUPPORTED
}
