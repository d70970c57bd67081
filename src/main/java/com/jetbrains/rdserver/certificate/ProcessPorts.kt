package com.jetbrains.rdserver.certificate

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** The ids of the processes holding a TCP socket on local [port], read from Linux /proc; null where /proc can't be read. */
internal fun findProcessIdsUsingPort(port: Int): Collection<Long>? {
  val tables = listOf(File("/proc/net/tcp"), File("/proc/net/tcp6")).filter { it.canRead() }
  if (tables.isEmpty()) return null
  // columns: sl local_address rem_address st tx:rx tr:when retrnsmt uid timeout inode
  val inodes = tables.flatMap { it.readLines().drop(1) }.map { it.trim().split(Regex("\\s+")) }
    .filter { it.size > 9 && it[1].substringAfterLast(':').toInt(16) == port }.map { "socket:[${it[9]}]" }.toSet()
  val processes = File("/proc").listFiles { f -> f.name.all(Char::isDigit) } ?: return null
  return processes.filter { proc ->
    proc.resolve("fd").listFiles().orEmpty().any { fd -> runCatching { Files.readSymbolicLink(fd.toPath()).toString() in inodes }.getOrDefault(false) }
  }.map { it.name.toLong() }
}

/** The command line of process [pid], or null when it is gone. */
internal fun getProcessDescription(pid: Long): String? =
  runCatching { Files.readAllBytes(Paths.get("/proc/$pid/cmdline")) }.getOrNull()
    ?.toString(Charsets.UTF_8)?.trimEnd('\u0000')?.replace('\u0000', ' ')
