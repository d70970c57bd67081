// Stand-in for the IDE platform: finds the data provider of a component.
package com.intellij.ide.impl

import com.intellij.openapi.actionSystem.DataProvider
import javax.swing.JComponent

object DataManagerImpl {
  const val CLIENT_PROPERTY_DATA_PROVIDER = "DataProvider"

  @JvmStatic
  fun getDataProvider(component: JComponent): DataProvider? =
    component as? DataProvider ?: component.getClientProperty(CLIENT_PROPERTY_DATA_PROVIDER) as? DataProvider
}
