// Stand-in for the IDE platform: refills a popup's list in the background.
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T>
