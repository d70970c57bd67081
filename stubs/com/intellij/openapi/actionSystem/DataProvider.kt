// Stand-in for the IDE platform: a component that answers data requests of actions.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
  fun getData(dataId: String): Any?
}
