// Stand-in for the IDE platform: a development kit (a JDK) that a project builds against.
package com.intellij.openapi.projectRoots

interface Sdk
