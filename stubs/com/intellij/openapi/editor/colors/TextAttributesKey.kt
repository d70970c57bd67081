// Stand-in for the IDE platform: the name of a highlighting style of the colour scheme.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String)
