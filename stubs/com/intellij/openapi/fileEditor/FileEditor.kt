// Stand-in for the IDE platform: an editor of a file.
package com.intellij.openapi.fileEditor

interface FileEditor
