/*
 * Builds a log archive from the backend side. When client logs are wanted, it asks each connected
 * user's client for a file transmission request over its diagnostics log property and queues the
 * usable answers. It then runs collectClientLogsJob for every queued request in parallel
 * background jobs, and passes the gathered files to CollectZippedLogsAction.packLogs through
 * collectLogsJobSink. Each per-user problem (timeout, null answer, cancellation, fault) becomes a
 * status line. These lines are logged and shown together in one info dialog after all jobs finish.
 * Every message text comes from a companion string table that decodeString decodes on first use
 * and caches by index.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.ide.actions.CollectZippedLogsAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CodeWithMeCollectZippedLogsActionBase
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.clientId
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.future.asCompletableFuture
import java.io.File
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipOutputStream

@Suppress("UnstableApiUsage")
class BackendCollectZippedLogsAction : CodeWithMeCollectZippedLogsActionBase(), DumbAware {
  /**
   * Holds the string table, its decoder and the status helpers shared by all instances of the
   * action.
   */
  companion object {
    // Encoded string table and the cache of already decoded entries
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings: a slot stays null until decodeString first fills it, and
     * later calls return the cached string.
     */
    private val decodedStrings: Array<String?>

    init {
      // Room for 25 entries; unpack fails with an index error if the blocks hold more segments
      // than that.
      val strings = arrayOfNulls<String>(25)
      var count = 0
      // The mask repeats every 7 chars, so char 8 of a segment uses mask[1], just like char 1.
      val mask = intArrayOf(65, 73, 14, 32, 36, 39, 6)

      // Each block is a run of segments; every segment after the first is preceded by a char holding its length
      fun unpack(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        // Starts at -1 so the increment at the top of the loop lands on 0, because the first
        // segment has no length char before it.
        var offset = -1
        while (true) {
          // On later passes this skips the length char just read, so with firstLength 15 the first
          // segment is chars 0..14, char 15 holds the next length L, and the next segment spans
          // 16..15+L.
          offset++
          val chars = data.substring(offset, offset + length).toCharArray()
          var index = 0
          do {
            // Each char is XORed with the block key combined with the mask entry for its position.
            chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
            index++
          } while (index < chars.size)
          strings[count++] = String(chars).intern()
          offset += length
          // Ends the block when the last segment reaches the end of the data, so no length char is
          // read past the end.
          if (offset >= data.length) break
          length = data[offset].code
        }
      }

      unpack("", 15, 115)
      unpack("", 12, 103)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(25)
    }

    private val LOG = logger<BackendCollectZippedLogsAction>()

    /**
     * Has 256 entries, so the low byte of any char is a valid index.
     */
    private val DECODE_TABLE = intArrayOf(
      162, 76, 220, 125, 15, 151, 192, 1, 186, 11,
      78, 183, 103, 87, 147, 128, 135, 170, 227, 12,
      118, 155, 101, 141, 69, 3, 221, 45, 9, 25,
      243, 63, 236, 187, 180, 176, 100, 40, 37, 80,
      24, 41, 105, 204, 19, 82, 248, 161, 240, 188,
      171, 235, 214, 81, 55, 8, 115, 179, 132, 201,
      218, 242, 112, 211, 53, 93, 120, 217, 52, 123,
      237, 17, 33, 139, 50, 133, 150, 73, 126, 36,
      175, 28, 61, 16, 232, 57, 65, 165, 20, 18,
      154, 153, 62, 59, 43, 202, 215, 255, 142, 156,
      14, 244, 238, 194, 229, 178, 144, 102, 197, 2,
      64, 168, 124, 117, 30, 122, 13, 109, 49, 254,
      182, 121, 38, 157, 169, 21, 107, 35, 116, 222,
      106, 56, 189, 160, 91, 216, 90, 226, 79, 247,
      104, 174, 138, 159, 0, 27, 5, 48, 39, 129,
      130, 228, 149, 203, 6, 152, 114, 136, 98, 96,
      134, 10, 199, 200, 47, 225, 172, 148, 34, 251,
      224, 250, 23, 44, 209, 75, 239, 89, 143, 252,
      86, 163, 68, 246, 145, 26, 146, 54, 234, 108,
      77, 164, 137, 46, 167, 212, 195, 230, 97, 67,
      29, 140, 60, 210, 113, 231, 22, 95, 177, 213,
      83, 4, 51, 205, 198, 208, 223, 85, 249, 94,
      233, 191, 131, 111, 219, 119, 253, 88, 99, 58,
      190, 31, 32, 193, 66, 74, 158, 127, 72, 7,
      181, 184, 71, 42, 207, 185, 173, 245, 241, 92,
      110, 70, 166, 206, 84, 196
    )

    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Maps the caller's id and seed to a table slot, and the result must fall within 0..24 to
      // hit a filled entry.
      val index = (id xor seed xor 0x6e7b) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is taken from the still-encoded first char before the loop decodes that char
        // in place.
        val shift = DECODE_TABLE[chars[0].code and 0xff]
        // The low byte of the mixed key seeds the even positions and the second byte seeds the odd
        // ones.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        // Wraps the difference back into 0..255: a low byte of 5 with shift 20 gives -15, then
        // 241.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits and mixes in the decoded char, so each char
            // depends on the earlier ones of the same parity; for key 0x10 and decoded 0x41 the
            // next key is 0x02 xor 0x41 = 0x43.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Joins the user name, a decoded separator and the status, then writes the result both to the
     * log and to the list shown later.
     */
    private fun addStatus(statusToShow: MutableList<String>, userModel: RdUserModel, status: String) {
      (userModel.name + decodeString(-1877053470 - 24085, -1877053470 - 21854, 17268186447778L.toInt()) + status).also { statusString ->
        LOG.info(statusString)
        statusToShow.add(statusString)
      }
    }

    /**
     * Shows all collected lines in one dialog titled with the product name, so it must run on the
     * UI thread.
     */
    private fun showStatuses(project: Project, statusToShow: List<String>, owner: BackendCollectZippedLogsAction) {
      Messages.showInfoMessage(
        project,
        statusToShow.joinToString("\n"),
        owner.getProductName(null)
      )
    }
  }

  /**
   * Makes update run on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // The action is offered only with an open project that has at least one connected user.
    e.presentation.isEnabledAndVisible = project != null && UserManager.getInstance(project).users.isNotEmpty()
  }

  /**
   * The project argument is ignored, and the bundle key depends only on whether the host runs in
   * unattended mode.
   */
  override fun getProductName(project: Project?): String = if (UnattendedHostManager.getInstance().isUnattendedMode) {
    CodeWithMePlatformBundle.getMessage(decodeString(14679840 + 4053, 14679840 + 10625, 134204857802894L.toInt()))
  } else {
    CodeWithMePlatformBundle.getMessage(decodeString(14679840 + 4055, -14679840 - 31999, 134204857802894L.toInt()))
  }

  override fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File {
    // Client logs are fetched, and this call blocks until it returns, before packing starts. The
    // project must be non-null whenever collectClientLogs is true.
    val clientLogsFiles = if (collectClientLogs) collectClientLogs(project!!, indicator) else emptyList()

    return CollectZippedLogsAction.packLogs(
      project,
      fun(zipOutput: ZipOutputStream) {
        collectLogsJobSink(clientLogsFiles, zipOutput)
      }
    ).toFile()
  }

  /**
   * Returns the user and file pairs gathered by the background jobs, which may be fewer than the
   * connected users.
   */
  private fun collectClientLogs(project: Project, indicator: ProgressIndicator): List<Pair<RdUserModel, File>> {
    val seed = 4936136055663L.toInt()
    // Synchronized because the same list goes to every background job and they may add to it at
    // the same time.
    val collectedLogs: MutableList<Pair<RdUserModel, File>> = Collections.synchronizedList(mutableListOf())
    // A plain list is enough here, since it is only filled on this thread before any job starts.
    val logFileTransmissionParameters = mutableListOf<Pair<RdUserModel, FileTransmissionRequest>>()
    val statusToShow: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val userManager = UserManager.getInstance(project)
    val users = userManager.users.toList()

    for (userModel in users) {
      indicator.text = CodeWithMePluginBundle.message(decodeString(1218557790 + 64948, 1218557790 + 52417, seed), userModel.name)
      val clientId = userModel.clientId

      // The cast throws if a user's session is not a RemoteProjectSession.
      val remoteSession = ClientSessionsManager.getProjectSession(project, clientId) as RemoteProjectSession
      val logSource = BackendDiagnosticsHost.getInstance(remoteSession).log
      // Give the client up to a minute to answer
      if (!SpinWait.spinUntil(Lifetime.Eternal, 60000L) { logSource.hasValue }) {
        addStatus(statusToShow, userModel, decodeString(1218557790 + 64959, 1218557790 + 52220, seed))
        continue
      }
      val remoteLogs = logSource.valueOrNull
      if (remoteLogs == null) {
        addStatus(statusToShow, userModel, decodeString(1218557790 + 64960, -1218557790 - 60984, seed))
        continue
      }
      when (remoteLogs) {
        is RdTaskResult.Success -> {
          val requestModel = remoteLogs.value

          // A successful answer without a request still counts as a failure for that user and only
          // adds a status.
          if (requestModel == null) {
            addStatus(statusToShow, userModel, decodeString(1218557790 + 64961, 1218688860 - 49195, seed))
          } else {
            logFileTransmissionParameters.add(Pair(userModel, requestModel))
          }
        }
        is RdTaskResult.Cancelled -> {
          addStatus(statusToShow, userModel, decodeString(1218557790 + 64954, -1218557790 - 58317, seed))
        }
        is RdTaskResult.Fault -> {
          // Faults are also reported as errors with their cause, while the other outcomes are only
          // logged at info level through addStatus.
          LOG.error(
            decodeString(1218557790 + 64955, -1218688860 + 65483, seed) + userModel.name +
            decodeString(1218557790 + 64956, -1218557790 - 58692, seed) + remoteLogs.error.message,
            remoteLogs.error.cause
          )

          addStatus(statusToShow, userModel, decodeString(1218557790 + 64957, 1218688860 - 65367, seed) + remoteLogs.error.message)
        }
      }

    }

    indicator.text = CodeWithMePluginBundle.message(decodeString(1218557790 + 64934, 1218688860 - 62384, seed))

    val futures = logFileTransmissionParameters.map { (userModel, transmissionRequest) ->
      project.lifetime.launchLongBackground {
        collectClientLogsJob(userModel, transmissionRequest, collectedLogs, statusToShow)
      }.asCompletableFuture()
    }.toTypedArray()

    // Blocks until every job has finished; if any job failed, get throws an ExecutionException, so
    // no dialog is shown and no list is returned.
    CompletableFuture.allOf(*futures).get()

    if (statusToShow.isNotEmpty()) {
      // The dialog runs on the UI thread, and this thread waits until the user closes it before
      // returning.
      application.invokeAndWait { showStatuses(project, statusToShow, this) }
    }
    return collectedLogs
  }
}
