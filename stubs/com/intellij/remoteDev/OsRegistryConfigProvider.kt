// Stand-in for the IDE platform: the settings an administrator sets for the whole machine (the
// OS registry on Windows). Here they are read from the system properties named `<config>.<key>`.
package com.intellij.remoteDev

class OsRegistryConfigProvider(private val configName: String) {
  class OsRegistryConfig(val value: String)

  fun get(key: String): OsRegistryConfig? = System.getProperty("$configName.$key")?.let(::OsRegistryConfig)
}
