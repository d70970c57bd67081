/*
 * Limits the IDE's browser launching to the session owner or the local client, and otherwise
 * forwards to BrowserLauncherImpl. Each override first makes a linked call through one of the
 * companion's helpers, then checks canBrowseUrls or ClientId.isCurrentlyUnderLocalId and skips
 * super when the check fails. A RuntimeException from the check is passed through the linkFailure
 * helpers and rethrown. Each helper creates its CallSite lazily through a static bootstrap method
 * on DynamicCallBootstrap and caches it, or the LinkageError that linking raised, in a fixed slot
 * of CallSiteLinkage.cells, so each site links once per class load. The companion initializer
 * makes the first linked call and then fills encodedStrings from packed blobs; decodeString
 * decodes entries from that table on demand and caches them in decodedStrings.
 */
package com.jetbrains.rdserver.browsers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.browsers.BrowserLauncherImpl
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.DynamicCallBootstrap
import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Overrides BrowserLauncherImpl entry points so that each one calls super only when the current
 * client passes a check; otherwise the call does nothing, or browseUsingPath returns false, and no
 * error reaches the caller.
 */
class BackendBrowserLauncher : BrowserLauncherImpl() {
  /**
   * True only when the current session is the owner; all the URL-taking overrides use this as
   * their gate, while the two file overloads test ClientId.isCurrentlyUnderLocalId instead.
   */
  private fun canBrowseUrls(): Boolean {
    return currentSession.isOwner
  }

  override fun open(url: String) {
    // The same cid is the trailing argument of every linked call in this method.
    val cid = 100913280044145L
    // The linked call runs before the gate, so it happens even when the caller is not the owner
    // and nothing is opened; its String result is discarded.
    linkString1(-4033338447724607667L, cid)
    try {
      // Returning here skips super.open entirely, and nothing tells the caller that the URL was
      // not opened.
      if (!canBrowseUrls()) return
    } catch (e: RuntimeException) {
      // Throwing the exception built by linkFailure2 and catching it at once turns that exception
      // into a local value; if linkFailure2 itself throws a RuntimeException, that one is captured
      // the same way. An Error from linking is not caught and leaves the method.
      val translated = try {
        throw linkFailure2(e, -4032673237984132294L, cid)
      } catch (inner: RuntimeException) {
        inner
      }
      // The captured exception goes through a second translation, linkFailure3, which has its own
      // cached call site in slot 4, and whatever that returns is thrown to the caller.
      throw linkFailure3(translated, -4032673237984132294L, cid)
    }
    // Reached only when canBrowseUrls returned true without throwing.
    super.open(url)
  }

  /**
   * Same gate-then-delegate pattern as open, using slots 5 to 7 of CallSiteLinkage.cells; a null
   * project is passed on unchanged.
   */
  override fun openOrBrowse(url: String, browse: Boolean, project: Project?) {
    val cid = 116497551167598L
    linkString4(-7775035678091289774L, cid)
    try {
      if (!canBrowseUrls()) return
    } catch (e: RuntimeException) {
      val translated = try {
        throw linkFailure5(e, -7775988957989757147L, cid)
      } catch (inner: RuntimeException) {
        inner
      }
      throw linkFailure6(translated, -7775988957989757147L, cid)
    }
    super.openOrBrowse(url, browse, project)
  }

  /**
   * Same pattern with slots 8 to 10; a null browserPath or project is forwarded to super
   * untouched.
   */
  override fun openWithExplicitBrowser(url: String, browserPath: String?, project: Project?) {
    val cid = 106395868421766L
    linkString7(6553176225906922938L, cid)
    try {
      if (!canBrowseUrls()) return
    } catch (e: RuntimeException) {
      val translated = try {
        throw linkFailure8(e, 6556724346469994957L, cid)
      } catch (inner: RuntimeException) {
        inner
      }
      throw linkFailure9(translated, 6556724346469994957L, cid)
    }
    super.openWithExplicitBrowser(url, browserPath, project)
  }

  /**
   * Same pattern with slots 11 to 13; browser and project may be null.
   */
  override fun browse(url: String, browser: WebBrowser?, project: Project?) {
    val cid = 64533292971709L
    linkString10(-951713643684807295L, cid)
    try {
      if (!canBrowseUrls()) return
    } catch (e: RuntimeException) {
      val translated = try {
        throw linkFailure11(e, -953232082290705930L, cid)
      } catch (inner: RuntimeException) {
        inner
      }
      throw linkFailure12(translated, -953232082290705930L, cid)
    }
    super.browse(url, browser, project)
  }

  /**
   * Unlike the URL overloads, this one gates on ClientId.isCurrentlyUnderLocalId rather than on
   * session ownership, and it makes no linked call before the check.
   */
  override fun browse(file: File) {
    val cid = 50708376785787L
    try {
      if (ClientId.isCurrentlyUnderLocalId) {
        super.browse(file)
      }
    } catch (e: RuntimeException) {
      // Exceptions from the check or from super.browse are translated once through slot 14 and
      // thrown, without the capture-and-retranslate step that the URL overloads use.
      throw linkFailure13(e, 1658279964938050608L, cid)
    }
  }

  override fun browse(file: Path) {
    val cid = 91270048022157L
    // Linked call in slot 15, made before the local-client check, just as the URL overloads make
    // theirs before canBrowseUrls.
    linkString14(8861602787852334513L, cid)
    try {
      if (ClientId.isCurrentlyUnderLocalId) {
        super.browse(file)
      }
    } catch (e: RuntimeException) {
      // Failures from the check or from super are translated through slot 16.
      throw linkFailure15(e, 8860016204145029574L, cid)
    }
    // This block runs whether or not the file was opened: linkInt16 (slot 17) returns an int, and
    // only a result of zero makes linkVoid17 (slot 18) run.
    try {
      if (linkInt16(8954123557979806888L, cid) == 0) {
        linkVoid17("", 8860078858639215022L, cid)
      }
    } catch (e: RuntimeException) {
      // Uses the same middle argument as the first catch but a different call site, slot 19.
      throw linkFailure18(e, 8860016204145029574L, cid)
    }
  }

  /**
   * The value from linkString19 (slot 20) picks one of two paths. When it is non-null, the
   * ownership gate and super.browseUsingPath decide the result. When it is null, nothing is
   * launched: the method bumps a counter and returns the gate's value.
   */
  override fun browseUsingPath(url: String?, browserPath: String?, browser: WebBrowser?, project: Project?, openInNewWindow: Boolean, additionalParameters: Array<String>): Boolean {
    val cid = 112747614432114L
    val guard = linkString19(-1223420809183813554L, cid)
    // canBrowseUrls is evaluated before the branch, so its exception handling covers both paths.
    val canBrowse = try {
      canBrowseUrls()
    } catch (e: RuntimeException) {
      val translated = try {
        throw linkFailure20(e, -1222115682753223623L, cid)
      } catch (inner: RuntimeException) {
        inner
      }
      // linkFailure21 (slot 22) serves both this catch and the one around super below, so the two
      // share one linked call site.
      throw linkFailure21(translated, -1222115682753223623L, cid)
    }
    if (guard != null) {
      // A non-owner gets false without super being consulted.
      if (!canBrowse) return false
      try {
        return super.browseUsingPath(url, browserPath, browser, project, openInNewWindow, additionalParameters)
      } catch (e: RuntimeException) {
        // Exceptions from super are translated once through the same linkFailure21 site and
        // thrown.
        throw linkFailure21(e, -1222115682753223623L, cid)
      }
    }
    // The counter is read through linkInt22 (slot 23), incremented locally and written back
    // through linkStore23 (slot 24); a read of 4 stores 5, and Int.MAX_VALUE wraps to
    // Int.MIN_VALUE under Kotlin's Int arithmetic.
    var counter = linkInt22(-1699248601715121028L, cid)
    counter++
    linkStore23(counter, -1604376541892828224L, cid)
    return canBrowse
  }

  /**
   * Holds the outcome of one linking attempt: the linked value (a CallSite or MethodHandle), or
   * the LinkageError that stopped linking.
   */
  private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * Rethrows the stored error on every call, so a failed link keeps failing with the same error
     * object instead of being retried; otherwise it returns value, which may be null.
     */
    fun get() = error?.let { throw it } ?: value

    @Suppress("unused")
    companion object {
      /**
       * One slot per linked site: slot 0 is the initializer's call, slot 1 the bootstrap handle,
       * and slots 2 to 24 the helpers in declaration order, so 25 slots cover indices 0 to 24. A
       * null slot means the site is not linked yet.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(25)

      /**
       * compareAndSet installs the outcome only while the slot is still null. If two threads link
       * the same site at once, the first stored outcome wins, both get it back from the re-read,
       * and the other freshly built object is dropped.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells[cell]!!
      }

      /**
       * Runs the bootstrap with arguments laid out as (Lookup, name, MethodType) and accepts the
       * result only if it is a CallSite whose target type equals arguments[2], the requested type;
       * callers rely on that equality because invokeExact applies no conversions. The
       * ClassCastException or WrongMethodTypeException raised on a mismatch is wrapped in
       * BootstrapMethodError like any other non-Error throwable, while Errors such as LinkageError
       * propagate unchanged.
       */
      @Throws(LinkageError::class)
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          val made = bootstrap.invokeWithArguments(*arguments) as? CallSite ?: throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Variant for bootstraps that produce a constant: the handle must take at least two
       * parameters with Lookup first, or a BootstrapMethodError is thrown. The result goes through
       * an identity handle for the Class in arguments[2], so a value that does not convert to that
       * class fails. Wrapping follows the same rules as site.
       */
      @Throws(LinkageError::class)
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        return try {
          if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
          ) {
            throw BootstrapMethodError()
          }
          MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Maps a reflective lookup failure to the matching LinkageError subtype, with
       * IncompatibleClassChangeError for any other kind; the three instanceof checks cover
       * disjoint types, so at most one overrides the default. A cause that is already a
       * LinkageError is returned as it is.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        // The new error's cause is the original cause when there is one, else the reflective
        // exception itself, so the first failure's stack stays reachable.
        error.initCause(if (thrown.cause == null) thrown else thrown.cause)
        return error
      }

      /**
       * Always throws. The RuntimeException return type only lets callers write throw pass(x), so
       * the compiler treats the call as ending the block; Kotlin has no checked exceptions, so any
       * Throwable leaves unchanged.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }

  companion object {
    @JvmStatic
    var pendingUrl: String? = null

    /**
     * Assigned once by the initializer from the unpacked chunks; decodeString only reads from it.
     */
    private val encodedStrings: Array<String?>

    /**
     * Cache that runs parallel to encodedStrings and is filled lazily; a null entry means that
     * string has not been decoded yet.
     */
    private val decodedStrings: Array<String?>

    // XOR-decodes one chunk of the packed string table.
    private fun decodeChunk(chunk: String, seed: Int): String {
      // Each character is XORed with seed XOR one of seven fixed masks chosen by position modulo
      // 7, so index 9 uses the same mask as index 2. Running a chunk through again with the same
      // seed gives back the input.
      val chars = chunk.toCharArray()
      var index = 0
      // The body runs before the bound is checked, so the chunk must hold at least one character.
      do {
        val mask = when (index % 7) {
          0 -> 60
          1 -> 101
          2 -> 56
          3 -> 94
          4 -> 58
          5 -> 113
          else -> 41
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
      } while (index < chars.size)
      // intern() makes equal strings share one instance.
      return String(chars).intern()
    }

    /**
     * Maps its three arguments to a table slot, decodes that entry on first use and returns the
     * cached copy afterwards.
     */
    private fun decodeString(index0: Int, index1: Int, index2: Int): String {
      // Only index0 and index2 choose the slot. The result is cut to 16 bits and must fall inside
      // the six-entry table, or the array access throws.
      val i = (index0 xor index2 xor 0x5D65) and 0xFFFF
      if (decodedStrings[i] == null) {
        val data = encodedStrings[i]!!.toCharArray()
        // The low byte of the first encoded character picks a per-string offset from a fixed
        // 256-entry table; that first character is then decoded in the loop like every other one.
        val prime = when (data[0].code and 0xFF) {
          0x00.toInt() -> 0x0016
          0x01.toInt() -> 0x00CF
          0x02.toInt() -> 0x00BF
          0x03.toInt() -> 0x0022
          0x04.toInt() -> 0x008A
          0x05.toInt() -> 0x00FB
          0x06.toInt() -> 0x007A
          0x07.toInt() -> 0x00D9
          0x08.toInt() -> 0x009B
          0x09.toInt() -> 0x00AB
          0x0A.toInt() -> 0x0017
          0x0B.toInt() -> 0x00DF
          0x0C.toInt() -> 0x00C7
          0x0D.toInt() -> 0x005C
          0x0E.toInt() -> 0x0035
          0x0F.toInt() -> 0x001A
          0x10.toInt() -> 0x0033
          0x11.toInt() -> 0x00AD
          0x12.toInt() -> 0x00D2
          0x13.toInt() -> 0x00E1
          0x14.toInt() -> 0x0080
          0x15.toInt() -> 0x008B
          0x16.toInt() -> 0x00AE
          0x17.toInt() -> 0x0078
          0x18.toInt() -> 0x003E
          0x19.toInt() -> 0x0070
          0x1A.toInt() -> 0x004C
          0x1B.toInt() -> 0x00F0
          0x1C.toInt() -> 0x006B
          0x1D.toInt() -> 0x0086
          0x1E.toInt() -> 0x000A
          0x1F.toInt() -> 0x0077
          0x20.toInt() -> 0x000F
          0x21.toInt() -> 0x00AA
          0x22.toInt() -> 0x00B2
          0x23.toInt() -> 0x00D4
          0x24.toInt() -> 0x00F7
          0x25.toInt() -> 0x0034
          0x26.toInt() -> 0x00D0
          0x27.toInt() -> 0x00D5
          0x28.toInt() -> 0x006E
          0x29.toInt() -> 0x003F
          0x2A.toInt() -> 0x0043
          0x2B.toInt() -> 0x00B6
          0x2C.toInt() -> 0x002D
          0x2D.toInt() -> 0x00B5
          0x2E.toInt() -> 0x0046
          0x2F.toInt() -> 0x005A
          0x30.toInt() -> 0x00E3
          0x31.toInt() -> 0x0085
          0x32.toInt() -> 0x006D
          0x33.toInt() -> 0x0059
          0x34.toInt() -> 0x007D
          0x35.toInt() -> 0x00F4
          0x36.toInt() -> 0x004E
          0x37.toInt() -> 0x000B
          0x38.toInt() -> 0x00A7
          0x39.toInt() -> 0x00A1
          0x3A.toInt() -> 0x000E
          0x3B.toInt() -> 0x00DA
          0x3C.toInt() -> 0x0052
          0x3D.toInt() -> 0x0007
          0x3E.toInt() -> 0x00B9
          0x3F.toInt() -> 0x00FE
          0x40.toInt() -> 0x0074
          0x41.toInt() -> 0x0044
          0x42.toInt() -> 0x0058
          0x43.toInt() -> 0x007E
          0x44.toInt() -> 0x0004
          0x45.toInt() -> 0x0091
          0x46.toInt() -> 0x00AC
          0x47.toInt() -> 0x0048
          0x48.toInt() -> 0x00E8
          0x49.toInt() -> 0x0054
          0x4A.toInt() -> 0x005D
          0x4B.toInt() -> 0x0099
          0x4C.toInt() -> 0x0009
          0x4D.toInt() -> 0x009A
          0x4E.toInt() -> 0x0020
          0x4F.toInt() -> 0x00DC
          0x50.toInt() -> 0x0061
          0x51.toInt() -> 0x00B3
          0x52.toInt() -> 0x006F
          0x53.toInt() -> 0x00E5
          0x54.toInt() -> 0x0011
          0x55.toInt() -> 0x00BD
          0x56.toInt() -> 0x00B8
          0x57.toInt() -> 0x00CA
          0x58.toInt() -> 0x004F
          0x59.toInt() -> 0x00EA
          0x5A.toInt() -> 0x001F
          0x5B.toInt() -> 0x00F5
          0x5C.toInt() -> 0x00E7
          0x5D.toInt() -> 0x00C0
          0x5E.toInt() -> 0x0073
          0x5F.toInt() -> 0x004D
          0x60.toInt() -> 0x00F2
          0x61.toInt() -> 0x0019
          0x62.toInt() -> 0x00C8
          0x63.toInt() -> 0x0040
          0x64.toInt() -> 0x00A2
          0x65.toInt() -> 0x00DD
          0x66.toInt() -> 0x0042
          0x67.toInt() -> 0x0013
          0x68.toInt() -> 0x009F
          0x69.toInt() -> 0x0041
          0x6A.toInt() -> 0x0031
          0x6B.toInt() -> 0x0021
          0x6C.toInt() -> 0x00EF
          0x6D.toInt() -> 0x00A4
          0x6E.toInt() -> 0x0067
          0x6F.toInt() -> 0x00C5
          0x70.toInt() -> 0x005F
          0x71.toInt() -> 0x009C
          0x72.toInt() -> 0x00EC
          0x73.toInt() -> 0x002E
          0x74.toInt() -> 0x00AF
          0x75.toInt() -> 0x0038
          0x76.toInt() -> 0x003D
          0x77.toInt() -> 0x00D3
          0x78.toInt() -> 0x002B
          0x79.toInt() -> 0x0075
          0x7A.toInt() -> 0x008E
          0x7B.toInt() -> 0x0069
          0x7C.toInt() -> 0x0089
          0x7D.toInt() -> 0x003C
          0x7E.toInt() -> 0x0051
          0x7F.toInt() -> 0x0076
          0x80.toInt() -> 0x001B
          0x81.toInt() -> 0x00FA
          0x82.toInt() -> 0x0025
          0x83.toInt() -> 0x0028
          0x84.toInt() -> 0x0084
          0x85.toInt() -> 0x00D8
          0x86.toInt() -> 0x00C3
          0x87.toInt() -> 0x0027
          0x88.toInt() -> 0x00F8
          0x89.toInt() -> 0x00EE
          0x8A.toInt() -> 0x00A6
          0x8B.toInt() -> 0x0056
          0x8C.toInt() -> 0x0064
          0x8D.toInt() -> 0x0063
          0x8E.toInt() -> 0x006C
          0x8F.toInt() -> 0x00BA
          0x90.toInt() -> 0x0093
          0x91.toInt() -> 0x001D
          0x92.toInt() -> 0x00E4
          0x93.toInt() -> 0x0053
          0x94.toInt() -> 0x0088
          0x95.toInt() -> 0x00E2
          0x96.toInt() -> 0x001C
          0x97.toInt() -> 0x003A
          0x98.toInt() -> 0x0055
          0x99.toInt() -> 0x004B
          0x9A.toInt() -> 0x00E0
          0x9B.toInt() -> 0x00FC
          0x9C.toInt() -> 0x0014
          0x9D.toInt() -> 0x0029
          0x9E.toInt() -> 0x0026
          0x9F.toInt() -> 0x000D
          0xA0.toInt() -> 0x0030
          0xA1.toInt() -> 0x0000
          0xA2.toInt() -> 0x0045
          0xA3.toInt() -> 0x0015
          0xA4.toInt() -> 0x00A5
          0xA5.toInt() -> 0x008C
          0xA6.toInt() -> 0x00FD
          0xA7.toInt() -> 0x0062
          0xA8.toInt() -> 0x00D1
          0xA9.toInt() -> 0x000C
          0xAA.toInt() -> 0x001E
          0xAB.toInt() -> 0x00B1
          0xAC.toInt() -> 0x00D6
          0xAD.toInt() -> 0x00CE
          0xAE.toInt() -> 0x006A
          0xAF.toInt() -> 0x0066
          0xB0.toInt() -> 0x002C
          0xB1.toInt() -> 0x00F6
          0xB2.toInt() -> 0x003B
          0xB3.toInt() -> 0x0096
          0xB4.toInt() -> 0x00C6
          0xB5.toInt() -> 0x00CB
          0xB6.toInt() -> 0x007C
          0xB7.toInt() -> 0x008D
          0xB8.toInt() -> 0x0082
          0xB9.toInt() -> 0x00BC
          0xBA.toInt() -> 0x005B
          0xBB.toInt() -> 0x009D
          0xBC.toInt() -> 0x00B0
          0xBD.toInt() -> 0x0065
          0xBE.toInt() -> 0x002A
          0xBF.toInt() -> 0x0005
          0xC0.toInt() -> 0x0012
          0xC1.toInt() -> 0x00BB
          0xC2.toInt() -> 0x0049
          0xC3.toInt() -> 0x004A
          0xC4.toInt() -> 0x00CD
          0xC5.toInt() -> 0x0039
          0xC6.toInt() -> 0x00A0
          0xC7.toInt() -> 0x0097
          0xC8.toInt() -> 0x0098
          0xC9.toInt() -> 0x0068
          0xCA.toInt() -> 0x0060
          0xCB.toInt() -> 0x0087
          0xCC.toInt() -> 0x00F3
          0xCD.toInt() -> 0x0092
          0xCE.toInt() -> 0x0071
          0xCF.toInt() -> 0x0036
          0xD0.toInt() -> 0x00C9
          0xD1.toInt() -> 0x009E
          0xD2.toInt() -> 0x002F
          0xD3.toInt() -> 0x00ED
          0xD4.toInt() -> 0x00EB
          0xD5.toInt() -> 0x00F9
          0xD6.toInt() -> 0x0018
          0xD7.toInt() -> 0x0047
          0xD8.toInt() -> 0x008F
          0xD9.toInt() -> 0x00B4
          0xDA.toInt() -> 0x0006
          0xDB.toInt() -> 0x0083
          0xDC.toInt() -> 0x0023
          0xDD.toInt() -> 0x0050
          0xDE.toInt() -> 0x00C1
          0xDF.toInt() -> 0x00A8
          0xE0.toInt() -> 0x00CC
          0xE1.toInt() -> 0x0072
          0xE2.toInt() -> 0x0079
          0xE3.toInt() -> 0x007B
          0xE4.toInt() -> 0x00DB
          0xE5.toInt() -> 0x00B7
          0xE6.toInt() -> 0x00FF
          0xE7.toInt() -> 0x0002
          0xE8.toInt() -> 0x00E9
          0xE9.toInt() -> 0x00E6
          0xEA.toInt() -> 0x00F1
          0xEB.toInt() -> 0x0032
          0xEC.toInt() -> 0x00BE
          0xED.toInt() -> 0x0024
          0xEE.toInt() -> 0x00C2
          0xEF.toInt() -> 0x0037
          0xF0.toInt() -> 0x0094
          0xF1.toInt() -> 0x00A9
          0xF2.toInt() -> 0x005E
          0xF3.toInt() -> 0x0090
          0xF4.toInt() -> 0x00A3
          0xF5.toInt() -> 0x0057
          0xF6.toInt() -> 0x007F
          0xF7.toInt() -> 0x0095
          0xF8.toInt() -> 0x0003
          0xF9.toInt() -> 0x00DE
          0xFA.toInt() -> 0x0010
          0xFB.toInt() -> 0x00D7
          0xFC.toInt() -> 0x0008
          0xFD.toInt() -> 0x0001
          0xFE.toInt() -> 0x00C4
          else -> 0x0081
        }
        // index1 and index2 together give two key bytes, the low and the high byte of their XOR,
        // each reduced by prime and wrapped into 0..255. For example, a low byte of 0x10 with an
        // offset of 0x20 gives -16, which becomes 240.
        val k = index1 xor index2
        var first = (k and 0xFF) - prime
        if (first < 0) first += 256
        // Masking to 16 bits and shifting right by 8 takes bits 8 to 15 of k.
        var second = ((k and 0xFFFF) ushr 8) - prime
        if (second < 0) second += 256
        // Even positions use the first key and odd positions the second, so the two keystreams
        // interleave.
        for (j in data.indices) {
          if (j % 2 == 0) {
            data[j] = (data[j].code xor first).toChar()
            // After each character the key is rotated right by three bits within a byte and XORed
            // with the character just decoded, so each output depends on the earlier ones of the
            // same parity. A key of 1 rotates to 32 before the XOR, and the final mask keeps only
            // 8 bits.
            first = (((first ushr 3) or (first shl 5)) xor data[j].code) and 0xFF
          } else {
            data[j] = (data[j].code xor second).toChar()
            second = (((second ushr 3) or (second shl 5)) xor data[j].code) and 0xFF
          }
        }
        // Stored so that later calls with any arguments mapping to the same slot skip decoding.
        decodedStrings[i] = String(data).intern()
      }
      return decodedStrings[i]!!
    }

    private fun unwrap(e: RuntimeException): RuntimeException = e

    /**
     * The usual invokedynamic bootstrap signature, (Lookup, String, MethodType) returning
     * CallSite, used to find the static bootstrap method.
     */
    private fun bootstrapType(): MethodType {
      return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    }

    /**
     * Resolves the static bootstrap method once and caches it, or its failure, in slot 1. Every
     * linking helper calls this, so a failure here makes all of them throw the same stored error.
     */
    @Throws(LinkageError::class)
    private fun bootstrapHandle(): MethodHandle {
      return (CallSiteLinkage.cells[1] ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicCallBootstrap::class.java, "", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        // Reflective lookup failures are turned into LinkageErrors by failure before they are
        // stored.
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(1, null, error)
      }).get().let { it as MethodHandle }
    }

    /**
     * Long::class.java and Int::class.java are the primitive long and int classes, so this
     * call-site type and the ones below match the helpers' primitive parameters exactly.
     */
    private fun voidType(): MethodType {
      return MethodType.methodType(Void.TYPE, Any::class.java, Long::class.java, Long::class.java)
    }

    /**
     * Links slot 0 on its first call and then invokes the target; the initializer calls it once.
     * Any Throwable from the target is rethrown unchanged through pass.
     */
    @Throws(LinkageError::class)
    private fun linkVoid0(p0: Any?, p1: Long, p2: Long) {
      // Reading the slot first means bootstrapHandle is not called again once this site is linked;
      // a stored LinkageError is rethrown by get() below, not here.
      val linked = CallSiteLinkage.cells[0] ?: try {
        CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(0, null, error)
      }
      try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun stringType(): MethodType {
      return MethodType.methodType(String::class.java, Long::class.java, Long::class.java)
    }

    @Throws(LinkageError::class)
    private fun linkString1(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[2] ?: try {
        CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(2, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Call-site type of the failure translators: the thrown value, a long code and the calling
     * method's cid, returning the RuntimeException that the caller throws.
     */
    private fun failureType(): MethodType {
      return MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.java, Long::class.java)
    }

    @Throws(LinkageError::class)
    private fun linkFailure2(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[3] ?: try {
        CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(3, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure3(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[4] ?: try {
        CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(4, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkString4(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[5] ?: try {
        CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(5, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure5(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[6] ?: try {
        CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(6, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure6(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[7] ?: try {
        CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(7, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkString7(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[8] ?: try {
        CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(8, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure8(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[9] ?: try {
        CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(9, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure9(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[10] ?: try {
        CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(10, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkString10(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[11] ?: try {
        CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(11, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure11(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[12] ?: try {
        CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(12, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure12(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[13] ?: try {
        CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(13, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure13(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[14] ?: try {
        CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(14, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkString14(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[15] ?: try {
        CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(15, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure15(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[16] ?: try {
        CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(16, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Call-site type (long, long) returning int, shared by linkInt16 and linkInt22.
     */
    private fun intType(): MethodType {
      return MethodType.methodType(Int::class.java, Long::class.java, Long::class.java)
    }

    @Throws(LinkageError::class)
    private fun linkInt16(p0: Long, p1: Long): Int {
      val linked = CallSiteLinkage.cells[17] ?: try {
        CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(17, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkVoid17(p0: Any?, p1: Long, p2: Long) {
      val linked = CallSiteLinkage.cells[18] ?: try {
        CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(18, null, error)
      }
      try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure18(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[19] ?: try {
        CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(19, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkString19(p0: Long, p1: Long): String? {
      val linked = CallSiteLinkage.cells[20] ?: try {
        CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(20, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure20(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[21] ?: try {
        CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(21, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkFailure21(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells[22] ?: try {
        CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(22, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @Throws(LinkageError::class)
    private fun linkInt22(p0: Long, p1: Long): Int {
      val linked = CallSiteLinkage.cells[23] ?: try {
        CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(23, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as Int
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Call-site type (int, long, long) with no result, matching linkStore23, which writes the
     * incremented counter.
     */
    private fun storeType(): MethodType {
      return MethodType.methodType(Void.TYPE, Int::class.java, Long::class.java, Long::class.java)
    }

    @Throws(LinkageError::class)
    private fun linkStore23(p0: Int, p1: Long, p2: Long) {
      val linked = CallSiteLinkage.cells[24] ?: try {
        CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(24, null, error)
      }
      try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Runs once when the companion is initialized. The slot 0 call comes first, so a linking
     * failure there ends class initialization before either table is assigned.
     */
    init {
      linkVoid0("", -1545742373799716393L, 116845165145844L)
      // Six slots shared by both unpack calls; count keeps growing across them, so the second
      // blob's chunks follow the first's, and more than six chunks in all would overrun the array.
      val table = arrayOfNulls<String>(6)
      var count = 0

      // Each packed blob holds chunks; every chunk after the first is preceded by its length.
      fun unpack(blob: String, firstLength: Int, seed: Int) {
        // position starts at -1 so that the pre-increment lands on 0 for the first chunk; for
        // later chunks the same increment steps over the length character. For a six-character
        // blob with firstLength 3, the first chunk is 0..2, the character at 3 gives length 2, the
        // next chunk is 4..5, and position reaches 6, which ends the loop.
        var position = -1
        var length = firstLength
        while (true) {
          position++
          table[count++] = decodeChunk(blob.substring(position, position + length), seed)
          position += length
          if (position >= blob.length) return
          // The length is stored as the character's code, not as a digit.
          length = blob[position].code
        }
      }

      unpack("", 3, 69)
      unpack("", 4, 107)
      // Both vals have to be assigned here because they have no initializer; decodedStrings starts
      // empty with the same size, so decodeString indexes both arrays alike.
      encodedStrings = table
      decodedStrings = arrayOfNulls<String>(6)
    }
  }
}
