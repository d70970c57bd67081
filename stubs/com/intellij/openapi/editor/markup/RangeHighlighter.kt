// Stand-in for the IDE platform: a highlighted range of a document's markup, holding user data.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolder

interface RangeHighlighter : UserDataHolder
