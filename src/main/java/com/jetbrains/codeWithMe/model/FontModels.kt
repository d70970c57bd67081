package com.jetbrains.codeWithMe.model

/** One font family of the client's editor settings and its size. */
data class FontFamily2Size(val fontFamily: String, val size: Float)

/** The client's editor font settings as the protocol carries them. */
data class FontPreferencesModel(
  val effectiveFontFamilies: List<String>,
  val realFontFamilies: List<String>,
  val fonts2Sizes: List<FontFamily2Size>,
  val boldSubFamily: String?,
  val regularSubFamily: String?,
  val useLigatures: Boolean,
  val lineSpacing: Float,
)
