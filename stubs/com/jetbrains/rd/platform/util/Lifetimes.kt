// Stand-in for the IDE platform's glue to rd: the lifetime of a project or service container.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.jetbrains.rd.util.lifetime.Lifetime

val ComponentManager.lifetime: Lifetime get() = (this as ComponentManagerImpl).lifetimeDefinition
