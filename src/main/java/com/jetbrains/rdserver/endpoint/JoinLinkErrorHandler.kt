/*
 * Turns the outcome of producing a join link into user feedback by branching on the error it
 * receives. A null error copies the link to the clipboard and shows a notification. Lobby
 * refusals, session-limit hits and other failures are logged, and their dialogs are queued with
 * invokeLater; unavailability goes to the downloader exception handler instead. Every message key
 * and log prefix comes from decodeString, which reads a table built once by unpackStrings and
 * caches decoded entries by slot. The session-limit path can loop back into join preparation
 * through retryJoin.
 */
package com.jetbrains.rdserver.endpoint

import com.intellij.codeWithMe.sessions.SessionsLimitReachedException
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.remoteDev.downloader.exceptions.CodeWithMeDownloaderExceptionHandler
import com.intellij.remoteDev.downloader.exceptions.CodeWithMeUnavailableException
import com.intellij.remoteDev.downloader.exceptions.LobbyConnectionRefused
import com.intellij.util.application
import com.intellij.util.ui.TextTransferable
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.UserNotifications
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.ui.HostNotifications
import java.net.URI

/**
 * The URI is read only when the error is null; the error branches ignore it.
 */
internal class JoinLinkErrorHandler(
  private val project: Project,
  private val action: CodeWithMeStartAction,
) : (URI?, Throwable?) -> Unit {

  override fun invoke(uri: URI?, e: Throwable?) {
    when (e) {
      is LobbyConnectionRefused -> {
        // Logs and attaches the cause rather than the lobby exception itself.
        CodeWithMeStartAction.log.info(decodeString(691980521, -691972927, -691993755) + e.cause?.message, e.cause)
        // The dialog is deferred with invokeLater rather than shown inside the callback.
        application.invokeLater { showLobbyError(project, e) }
      }
      is SessionsLimitReachedException -> {
        CodeWithMeStartAction.log.info(decodeString(691980520, -691991193, -691993755) + e.message, e)
        application.invokeLater { offerSessionRetry(project, action) }
      }

      is CodeWithMeUnavailableException -> {
        CodeWithMeStartAction.log.info(decodeString(691980523, 691987332, -691993755) + e.message, e)
        // Unlike the other failures, this case is not wrapped in invokeLater here; the shared
        // handler receives a localized title and the exception.
        CodeWithMeDownloaderExceptionHandler.handle(
          CodeWithMePlatformBundle.message(decodeString(691980522, 691969955, -691993755)),
          e
        )
      }

      null -> {
        // A null error means the link was produced, so the URI must be non-null; otherwise !!
        // throws before anything is copied.
        val uriString = uri!!.toString()
        CopyPasteManager.getInstance().setContents(TextTransferable(uriString))
        UserNotifications.showGreenNotification(
          project,
          HostNotifications.DisplayId.GET_JOIN_LINK_COPIED.value,
          CodeWithMePluginBundle.message(decodeString(691980527, -691965761, -691993755))
        )
      }

      else -> {
        // Unrecognized failures are logged at warn level, while the known cases above use info.
        CodeWithMeStartAction.log.warn(decodeString(691980525, 691969718, -691993755) + e.message, e)
        application.invokeLater { showConnectionError(project, e) }
      }
    }
  }
  
  companion object {
      /**
       * Seven per-position keys: character j of an entry uses index j % 7, so position 9 uses 120.
       */
      private val CHUNK_KEYS = intArrayOf(55, 117, 120, 30, 76, 87, 65)

      /**
       * Filled once at class initialization; decodeString indexes this array by slot.
       */
      private val encodedStrings: Array<String?> = unpackStrings()
    
      /**
       * Cache of decoded entries indexed by the same slot as encodedStrings; a null slot means the
       * entry is not decoded yet.
       */
      private val decodedStrings: Array<String?> = arrayOfNulls(16)

      /** Splits the length-prefixed chunks of the obfuscated string table and removes their XOR layer. */
      private fun unpackStrings(): Array<String?> {
          val result = arrayOfNulls<String>(16)
          var count = 0
          // Each triple holds the packed text, the length of its first entry and a chunk-wide key
          // that is combined with CHUNK_KEYS.
          for ((chunk, firstLength, chunkKey) in listOf(Triple("", 37, 38), Triple("", 28, 21))) {
              var offset = 0
              var length = firstLength
              while (true) {
                  val chars = chunk.substring(offset, offset + length).toCharArray()
                  for (j in chars.indices) {
                      chars[j] = (chars[j].code xor (chunkKey xor CHUNK_KEYS[j % 7])).toChar()
                  }
                  // Entries from all chunks fill one array in order, so a slot number counts
                  // across chunks.
                  result[count++] = String(chars).intern()
                  offset += length
                  if (offset >= chunk.length) break
                  // After each entry, the next character's code gives the length of the following
                  // entry; offset++ then skips that character.
                  length = chunk[offset].code
                  offset++
              }
          }
          return result
      }
    
      /**
       * Restarts join preparation for the same action and project after the user asked to retry.
       */
      private fun retryJoin(action: CodeWithMeStartAction, project: Project) {
          CodeWithMeStartAction.prepareSessionFor(action, project)
      }
      
      private fun showLobbyError(project: Project, e: LobbyConnectionRefused) {
          // Falls back from the exception's message to its cause's message and then to a decoded
          // default text.
          val message = CodeWithMePluginBundle.message(decodeString(-611281823, -611280459, 611278821), e.message ?: e.cause?.message ?: decodeString(-611281824, -611270551, 611278821))
          Messages.showErrorDialog(project, message, CodeWithMePlatformBundle.message(decodeString(-611281821, 611283033, 611278821)))
      }
      
      private fun showConnectionError(project: Project, e: Throwable) {
          val message = CodeWithMePluginBundle.message(decodeString(60012199, 60018739, -59998939), e.message ?: decodeString(60012198, -60005663, -59998939))
          Messages.showErrorDialog(project, message, CodeWithMePlatformBundle.message(decodeString(60012195, -60009831, -59998939)))
      }
      
      private fun offerSessionRetry(project: Project, action: CodeWithMeStartAction) {
          // Only a RETRY answer starts a new attempt, and that attempt is queued again with
          // invokeLater.
          if (HostNotifications.showSessionsLimitDialog(project) == HostNotifications.SessionsLimitDialogResult.RETRY) {
              application.invokeLater { retryJoin(action, project) }
          }
      }

      /** Decrypts an entry of the obfuscated string table and caches the result. */
      private fun decodeString(hash1: Int, hash2: Int, seed: Int): String {
          // The low 16 bits of hash1 xor seed xor a fixed constant select the table slot, and the
          // same slot keys the cache.
          val mask = (hash1 xor seed xor 0xFFFFCB8C.toInt()) and 0xFFFF
          val cachedResult = decodedStrings[mask]
          if (cachedResult != null) return cachedResult
      
          val buffer = encodedStrings[mask]!!.toCharArray()
      
          // The low byte of the first stored character picks the base key from KEY_TABLE.
          val key = KEY_TABLE[buffer[0].code and 0xff]
      
          val keySeed = hash2 xor seed
          // Uses the low and high bytes of hash2 xor seed, each minus the base key and wrapped
          // into 0..255. For example, a low byte of 10 and a base key of 209 give 10 − 209 = −199,
          // plus 256 = 57.
          var key1 = (keySeed and 0xff) - key
          if (key1 < 0) key1 = key1 + 256
          var key2 = ((keySeed and 0xffff) ushr 8) - key
          if (key2 < 0) key2 = key2 + 256
      
          for (i in buffer.indices) {
              val ch = buffer[i]
              // Even and odd positions each keep their own running key.
              if (i%2 == 0) {
                  buffer[i] = (ch.code xor key1).toChar()
                  // Rotates the key right by three bits within one byte and mixes in the decoded
                  // character, so each character depends on all earlier ones of the same parity;
                  // for example, 57 rotates to 39.
                  key1 = (((key1 ushr 3) or (key1 shl 5)) xor buffer[i].code) and 0xff
              } else {
                  buffer[i] = (ch.code xor key2).toChar()
                  key2 = (((key2 ushr 3) or (key2 shl 5)) xor buffer[i].code) and 0xff
              }
          }
      
          val decoded = String(buffer).intern()
          // Interned and cached, so later calls for the same slot return the same instance.
          decodedStrings[mask] = decoded
          return decoded
      }
    
      /**
       * 256 entries, so any byte value from 0 to 255 indexes it.
       */
      private val KEY_TABLE = intArrayOf(
          209, 61, 140, 190, 10, 161, 154, 131, 137, 47,
          96, 196, 101, 183, 23, 235, 129, 217, 225, 182,
          168, 245, 49, 123, 126, 198, 82, 252, 80, 128,
          136, 65, 175, 107, 141, 133, 78, 7, 35, 222,
          226, 119, 45, 253, 93, 231, 176, 177, 242, 83,
          218, 85, 103, 181, 100, 204, 40, 33, 191, 118,
          19, 25, 42, 241, 162, 66, 64, 2, 6, 215,
          127, 124, 248, 111, 234, 186, 203, 115, 254, 165,
          0, 202, 89, 149, 146, 113, 53, 223, 3, 8,
          34, 71, 12, 145, 75, 169, 108, 142, 38, 255,
          99, 189, 147, 172, 238, 76, 228, 139, 211, 197,
          152, 22, 56, 164, 208, 227, 18, 72, 187, 179,
          148, 4, 210, 201, 86, 184, 16, 98, 170, 77,
          125, 237, 194, 249, 46, 91, 63, 171, 159, 88,
          156, 155, 174, 240, 212, 1, 244, 95, 43, 26,
          185, 74, 151, 67, 59, 114, 73, 24, 60, 31,
          122, 135, 29, 39, 167, 27, 214, 41, 50, 106,
          236, 20, 229, 57, 158, 120, 62, 110, 105, 221,
          117, 28, 97, 195, 250, 153, 109, 206, 87, 36,
          37, 243, 134, 54, 48, 84, 192, 230, 69, 216,
          121, 200, 132, 144, 13, 166, 160, 55, 90, 205,
          9, 199, 102, 11, 70, 14, 130, 5, 220, 104,
          17, 247, 21, 207, 143, 157, 30, 81, 232, 51,
          180, 224, 213, 52, 94, 219, 138, 163, 251, 239,
          188, 116, 178, 173, 15, 58, 32, 68, 233, 246,
          150, 193, 112, 79, 44, 92
      )
  }
}
