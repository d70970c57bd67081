/*
 * Backend-side helpers that turn tool window content into protocol tab models for remote clients.
 * They also find the view-model extractor or factory registered for a tool window id, map access
 * levels to protocol values, and sync reactive maps. Tab creation runs from createTabModel through
 * createContentBeControl, which marks the component showing and converts it, to createBeTab, which
 * builds the labelled tab and keeps its name and icon current. Both the showing flag and the
 * property listener are undone when the passed lifetime terminates, so the caller controls cleanup
 * through that lifetime.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rdserver.toProtocolModel
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.beans.PropertyChangeListener

fun getBackendToolWindowModeForCurrentClientId(id: String?): ToolWindowExtractorMode {
    return BackendToolWindowModeProvider.getBackendToolWindowMode(id, ClientId.current)
}

/**
 * Returns the first extension whose isApplicable accepts this id and client, or null when none
 * does.
 */
internal fun findViewModelExtractor(id: String?, clientId: ClientId?): ToolWindowViewModelExtractor? =
    ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, clientId) }

internal fun findToolWindowFactory(id: String?): ToolWindowFactory? {
    // Returns null when no registered tool window extension has exactly this id.
    val toolWindowEP = ToolWindowEP.EP_NAME.findFirstSafe { it.id == id } ?: return null
    return toolWindowEP.getToolWindowFactory(toolWindowEP.pluginDescriptor)
}

fun createTabModel(content: Content, clientId: ClientId, lifetime: Lifetime): BeTab {
    // The conversion tracks only the given client.
    val contentBeControl = createContentBeControl(content, TrackOptions(onlyClientId = clientId), lifetime)
    return createBeTab(lifetime, content, contentBeControl)
}

fun createContentBeControl(content: Content, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The component is treated as showing while the lifetime is alive.
    UIUtil.markAsShowing(content.component, true)
    lifetime.onTermination {
        UIUtil.markAsShowing(content.component, false)
    }
    return content.component.toBeModel(trackOptions, lifetime)
}

fun createBeTab(
    lifetime: Lifetime,
    content: Content,
    beControl: BeControl
): BeTab {
    // A null display name becomes empty label text, and a null icon gives a label without an icon.
    val tab =
        tab(content.displayName.orEmpty().label(content.icon?.toProtocolModel()), content.isCloseable) { beControl }
    // Only display name and icon changes are mirrored to the tab; other content property changes
    // are ignored.
    val listener = PropertyChangeListener {
        when (it.propertyName) {
            Content.PROP_DISPLAY_NAME -> tab.tabName.setText(content.displayName.orEmpty())
            Content.PROP_ICON -> tab.tabName.icon.set(content.icon?.toProtocolModel())
        }
    }
    content.addPropertyChangeListener(listener)
    // Removing the listener when the lifetime ends stops later content changes from reaching the
    // tab.
    lifetime.onTermination { content.removePropertyChangeListener(listener) }
    return tab
}

internal fun ToolWindowAccessLevel.toRdAccessLevel(): RdToolWindowAccessLevel = when (this) {
    ToolWindowAccessLevel.Disabled -> RdToolWindowAccessLevel.Disabled
    ToolWindowAccessLevel.Readonly -> RdToolWindowAccessLevel.Readonly
    ToolWindowAccessLevel.FullAccess -> RdToolWindowAccessLevel.FullAccess
}

/**
 * Updates [target] so that it contains only the [newValue] items.
 */
internal fun <K, V> updateMap(target: IMutableViewableMap<K, V>, newValue: Map<K, V>) {
    // The keys to remove are collected before any removal, so the loop does not iterate the target
    // while it changes. For example, target {a, b} with newValue {b, c} removes a, then sets b and
    // c.
    val keysToRemove = target.keys - newValue.keys

    for (key in keysToRemove) {
        target.remove(key)
    }

    // Every entry is written, including keys that are already present.
    for (entry in newValue) {
        target[entry.key] = entry.value
    }
}
