/*
 * Small builders for the thin client's UI models: a string becomes a label, a lambda fills a tab,
 * and extension functions set the cursor or margin on any control and return that control, so
 * calls can be chained.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.IconModel

// The DSL that builds UI models for the thin client.

fun String.label(icon: IconModel? = null): BeLabel = BeLabel().also {
  it.text.set(this)
  it.icon.set(icon)
}

fun BeLabel.setText(text: String) = this.text.set(text)

fun tab(title: BeLabel, isClosable: Boolean, content: () -> BeControl): BeTab = BeTab(title, isClosable, content())

fun <T : BeControl> T.withCursor(cursor: BeCursor): T = apply { this.cursor.set(cursor) }

class BeMarginBuilder {
  internal var margin: BeMargin? = null

  fun margin(left: Int, top: Int, right: Int, bottom: Int) {
    margin = BeMargin(left, top, right, bottom)
  }
}

/**
 * The builder's margin stays null unless the init block calls margin, so an empty block sets the
 * control's margin to null, and when margin is called twice the last call wins.
 */
fun <T : BeControl> T.withMargin(init: BeMarginBuilder.() -> Unit): T = apply { margin.set(BeMarginBuilder().apply(init).margin) }
