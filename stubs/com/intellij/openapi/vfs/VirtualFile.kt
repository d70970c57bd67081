// Stand-in for the IDE platform: a file of the IDE's virtual file system.
package com.intellij.openapi.vfs

abstract class VirtualFile
