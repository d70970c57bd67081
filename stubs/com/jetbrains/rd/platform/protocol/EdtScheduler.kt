// Stand-in for the IDE platform's glue to rd: the scheduler that runs protocol work on the UI thread.
package com.jetbrains.rd.platform.protocol

object EdtScheduler
