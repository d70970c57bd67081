// Stand-in for the IDE platform: the handle of a running process.
package com.intellij.execution.process

abstract class ProcessHandler
