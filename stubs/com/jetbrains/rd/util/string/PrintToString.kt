// Small working replacement for the rd framework: a value printed for the log.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
