// Stand-in for the IDE platform: popups that show a list of choices.
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.AbstractPopup

/** A list popup; a child popup (a submenu) has the popup it opened from as [parent]. */
open class ListPopupImpl(val parent: ListPopupImpl?, val listStep: ListPopupStep<*>) : AbstractPopup()

open class ComboBoxPopup(step: ListPopupStep<*>) : ListPopupImpl(null, step)
