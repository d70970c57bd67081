// Stand-in for the IDE platform: marks an exception that steers control flow and must not be logged.
package com.intellij.openapi.diagnostic

interface ControlFlowException
