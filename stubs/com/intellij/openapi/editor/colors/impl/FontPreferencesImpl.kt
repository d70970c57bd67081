// Stand-in for the IDE platform: editor font settings that can be changed.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.FontPreferences

class FontPreferencesImpl : FontPreferences {
  override var effectiveFontFamilies: List<String> = emptyList()
    private set
  var realFontFamilies: List<String> = emptyList()
    private set
  private val sizes = LinkedHashMap<String, Float>()
  var boldSubFamily: String? = null
    private set
  var regularSubFamily: String? = null
    private set
  var useLigatures: Boolean = false
    private set
  var lineSpacing: Float = 1f
    private set

  fun setEffectiveFontFamilies(families: List<String>) { effectiveFontFamilies = families }
  fun setRealFontFamilies(families: List<String>) { realFontFamilies = families }
  fun setFontSize(fontFamily: String, size: Float) { sizes[fontFamily] = size }
  fun setBoldSubFamily(subFamily: String) { boldSubFamily = subFamily }
  fun setRegularSubFamily(subFamily: String) { regularSubFamily = subFamily }
  fun setUseLigatures(use: Boolean) { useLigatures = use }
  fun setLineSpacing(spacing: Float) { lineSpacing = spacing }

  override fun getSize(fontFamily: String): Float = sizes[fontFamily] ?: FontPreferences.DEFAULT_FONT_SIZE.toFloat()
}
