// Stand-in for the IDE platform: marks what may run while the project's indexes are being built.
package com.intellij.openapi.project

interface DumbAware
