// Stand-in for the IDE platform: opening URLs and files in a web browser. Nothing is opened on this
// machine: each request is recorded.
package com.intellij.ide.browsers

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** A browser the user set up in the IDE. */
class WebBrowser(val name: String, val path: String?)

open class BrowserLauncherImpl {
  /** The URLs and paths asked to be opened, in order. */
  val opened = CopyOnWriteArrayList<String>()

  open fun open(url: String) {
    opened.add(url)
  }

  open fun openOrBrowse(url: String, browse: Boolean, project: Project?) = open(url)

  open fun openWithExplicitBrowser(url: String, browserPath: String?, project: Project?) {
    browseUsingPath(url, browserPath, null, project, false, emptyArray())
  }

  open fun browse(url: String, browser: WebBrowser?, project: Project?) {
    browseUsingPath(url, browser?.path, browser, project, false, emptyArray())
  }

  open fun browse(file: File) = open(file.toURI().toString())

  open fun browse(file: Path) = browse(file.toFile())

  open fun browseUsingPath(url: String?, browserPath: String?, browser: WebBrowser?, project: Project?, openInNewWindow: Boolean,
                           additionalParameters: Array<String>): Boolean {
    if (url == null) return false
    opened.add(url)
    return true
  }
}
