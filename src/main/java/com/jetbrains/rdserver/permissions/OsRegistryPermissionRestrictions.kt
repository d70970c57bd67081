/*
 * Works out the highest access level a remote guest may get for files, terminal, run and tool
 * windows, from settings read through an OS registry config provider, and falls back to FullAccess
 * when nothing usable is set. Each maximum* function reads one setting and hands its value, with
 * the candidate enum constants, to calculateMaximumLevel. That function matches names
 * case-insensitively and logs a warning when none match. Registry key names and log texts come
 * from decodeString, which decodes and caches entries of a string table filled in the init block.
 * Helper calls go through method handles linked on first use via DynamicCallBootstrap and cached
 * per slot in CallSiteCell.cells.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.ide.model.DynamicCallBootstrap
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.impl.MutablePermissionModel
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.Locale
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * As an object, its string tables, cached call sites and provider are created once and shared by
 * every caller of these functions.
 */
object OsRegistryPermissionRestrictions {
  /**
   * Returns the constant of model whose name equals settingValue ignoring case, or null. For
   * example, "FULLACCESS" against a model holding FullAccess lowercases both sides to "fullaccess"
   * and returns FullAccess. When nothing matches, it logs a warning with the raw setting and every
   * name in model, then returns null; each caller then falls back to its FullAccess constant.
   */
  fun <T> calculateMaximumLevel(settingValue : String, model : Array<T>) : T? where T : Enum<*>, T : AccessLevelMarker {
    val key = 132425317696482L
    // Only whether guard is null matters here: null leaves pairs empty and ends the function at
    // the early-return check below with null and no warning.
    val guard = levelGuard(5150957862106213249L, key)
    // Locale.ROOT keeps lowercasing independent of the JVM default locale, so locale-specific case
    // rules cannot change how a setting compares with the constant names.
    val value = settingValue.lowercase(Locale.ROOT)
    // Sized to model.size because at most one pair is added per constant.
    val pairs = ArrayList<Pair<String, T>>(model.size)
    for (entry in model) {
      if (guard == null) break
      // Pairs keep model order, so if two names lowercase to the same text, firstOrNull below
      // picks the earlier constant.
      pairs.add(entry.name.lowercase(Locale.ROOT) to entry)
      if (guard != null) continue
      var counter = readGuardCounter(4696203954799305159L, key)
      counter++
      writeGuardCounter(counter, 4696131752581040976L, key)
      break
    }
    val level = try {
      // A linear scan that yields null when no name matches, which includes an empty model.
      pairs.firstOrNull { value == it.first }?.second
    } catch (e: RuntimeException) {
      // The failure is first passed to one wrapper call site; if that call itself throws a
      // RuntimeException, that one is used instead, and the result of a second wrapper site is
      // what gets thrown.
      val wrapped = try { wrapMatchFailure(e, 5150880857478893440L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapMatchFailure(wrapped, 5150880857478893440L, key)
    }
    try {
      // Returns on a match or a null guard, so the code below runs only for a non-null guard with
      // no match.
      if (guard == null || level != null) return level
    } catch (e: RuntimeException) {
      throw wrapLevelCheckFailure(e, 5150880857478893440L, key)
    }
    val names = try {
      // Names are collected in model order for the warning, where the list prints in the form [A,
      // B, C].
      model.map { it.name }
    } catch (e: RuntimeException) {
      throw wrapLevelNamesFailure(e, 5150880857478893440L, key)
    }
    // The message is built from two decoded table entries placed around the raw setting and the
    // name list; key.toInt() keeps the low 32 bits of key, which decodeString mixes into both its
    // slot and its mask.
    logger.warn(decodeString(-1409002500 - -(-16774).toChar().code, 1408871430 + (-7243).toChar().code, key.toInt()) + settingValue +
                decodeString(-1409002500 - -(-16773).toChar().code, 1409002500 - (-13171).toChar().code, key.toInt()) + names)
    // level is null at this point, so callers get no match and use their fallback.
    return level
  }

  /**
   * Reads the terminal setting and maps it to a TerminalAccessLevel, after removing Request and
   * Disabled from the candidates. It returns FullAccess when the guard is null, the setting is
   * absent, or its value names none of the remaining constants.
   */
  fun maximumTerminalAccessLevel(): TerminalAccessLevel {
    val key = 25548752514959L
    // A null guard returns FullAccess before the registry is read at all.
    val guard = terminalGuard(7716512990434723820L, key)
    val setting = try {
      if (guard == null) return TerminalAccessLevel.FullAccess
      // The key name is a decoded table entry; the ?: returns FullAccess when the provider gives
      // null for it.
      osRegistryConfigProvider.get(decodeString(-2007992400 - -(-14743).toChar().code, -2007992400 - -(-30222).toChar().code, key.toInt()))
        ?: return TerminalAccessLevel.FullAccess
    } catch (e: RuntimeException) {
      // Same wrap-then-rewrap handling as in calculateMaximumLevel: the caught exception is never
      // rethrown as it is, only what the second wrapper site returns.
      val wrapped = try { wrapTerminalSettingFailure(e, 7716625033090016237L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapTerminalSettingFailure(wrapped, 7716625033090016237L, key)
    }
    // Request and Disabled are left out of the levels a setting may choose from
    var levels = TerminalAccessLevel.values()
    // indexOf gives -1 when the constant is missing, and hasRequest guards the copy so it runs
    // only when Request is present.
    val requestIndex = levels.indexOf(TerminalAccessLevel.Request)
    val hasRequest = try {
      requestIndex != -1
    } catch (e: RuntimeException) {
      val wrapped = try { wrapRequestIndexFailure(e, 7716625033090016237L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapRequestIndexFailure(wrapped, 7716625033090016237L, key)
    }
    if (hasRequest) {
      val source = levels
      // Copies every element except the one at requestIndex. For example, with size 4 and
      // requestIndex 1 the new array has size 3, and positions 0, 1, 2 take source[0], source[2],
      // source[3].
      levels = Array(source.size - 1) {
        try {
          if (it < requestIndex) source[it] else source[it + 1]
        } catch (e: RuntimeException) {
          val wrapped = try { wrapRequestCopyFailure(e, 7716625033090016237L, key) } catch (inner: RuntimeException) { inner }
          throw rewrapRequestCopyFailure(wrapped, 7716625033090016237L, key)
        }
      }
    }
    // Looked up in the array that has already lost Request, so if Disabled came after Request in
    // values(), its index here is one lower than there.
    val disabledIndex = levels.indexOf(TerminalAccessLevel.Disabled)
    val hasDisabled = try {
      disabledIndex != -1
    } catch (e: RuntimeException) {
      val wrapped = try { wrapDisabledIndexFailure(e, 7716625033090016237L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapDisabledIndexFailure(wrapped, 7716625033090016237L, key)
    }
    if (hasDisabled) {
      val source = levels
      val size = try {
        // The new length is one less because exactly one element, Disabled, is dropped.
        source.size - 1
      } catch (e: RuntimeException) {
        throw wrapDisabledStepFailure(e, 7716625033090016237L, key)
      }
      levels = Array(size) {
        try {
          // Same skip as for Request: positions before disabledIndex copy directly, later ones
          // read one slot further on.
          if (it < disabledIndex) source[it] else source[it + 1]
        } catch (e: RuntimeException) {
          throw wrapDisabledCopyFailure(e, 7716625033090016237L, key)
        }
      }
    }
    try {
      if (guard != null) {
        // A setting that names Request or Disabled finds no match here. calculateMaximumLevel then
        // logs the remaining names, and the function falls through to FullAccess.
        val level = calculateMaximumLevel(setting.value, levels)
        if (level != null) return level
      }
    } catch (e: RuntimeException) {
      val wrapped = try { wrapTerminalLevelFailure(e, 7716625033090016237L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapTerminalLevelFailure(wrapped, 7716625033090016237L, key)
    }
    // Reached when the guard is null or no remaining constant matched the setting.
    return TerminalAccessLevel.FullAccess
  }

  /**
   * Follows the same flow as the terminal variant, but every FileAccessLevel constant is a
   * candidate, so any constant name in the setting is accepted.
   */
  fun maximumFileAccessLevel() : FileAccessLevel {
    val key = 9527836843641L
    // A null guard returns FullAccess before any registry read.
    val guard = fileGuard(-7286665624669293030L, key)
    val setting = try {
      if (guard == null) return FileAccessLevel.FullAccess
      // The argument expressions fold to fixed ints before decodeString mixes them with
      // key.toInt() to pick the table slot and mask.
      osRegistryConfigProvider.get(decodeString(1599447210 - (-12100).toChar().code, 1599447210 - (-3267).toChar().code, key.toInt()))
        ?: return FileAccessLevel.FullAccess
    } catch (e: RuntimeException) {
      val wrapped = try { wrapFileSettingFailure(e, -7286566895842340325L, key) } catch (inner: RuntimeException) { inner }
      // The exception thrown comes from the second wrapper site, with the first wrapper's result,
      // or its own failure, as input.
      throw rewrapFileSettingFailure(wrapped, -7286566895842340325L, key)
    }
    try {
      if (guard != null) {
        // values() returns a fresh array on each call, and calculateMaximumLevel only reads from
        // it.
        val level = calculateMaximumLevel(setting.value, FileAccessLevel.values())
        if (level != null) return level
      }
    } catch (e: RuntimeException) {
      val wrapped = try { wrapFileLevelFailure(e, -7286566895842340325L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapFileLevelFailure(wrapped, -7286566895842340325L, key)
    }
    // Fallback when the setting value matched no FileAccessLevel name.
    return FileAccessLevel.FullAccess
  }

  /**
   * Resolves the run access level the same way as the file variant, with all RunAccessLevel
   * constants as candidates and FullAccess as the default.
   */
  fun maximumRunAccessLevel() : RunAccessLevel {
    val key = 18970527931141L
    // The guard is fetched through call-site slot 26; a null result returns FullAccess at once.
    val guard = runGuard(2277847047388918630L, key)
    val setting = try {
      if (guard == null) return RunAccessLevel.FullAccess
      // These selector and mask values are plain ints combined with key.toInt() inside
      // decodeString to locate and decode the key name.
      osRegistryConfigProvider.get(decodeString(-342616980 - -13873, -342616980 - -12807, key.toInt()))
        ?: return RunAccessLevel.FullAccess
    } catch (e: RuntimeException) {
      val wrapped = try { wrapRunSettingFailure(e, 2277963694299338599L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapRunSettingFailure(wrapped, 2277963694299338599L, key)
    }
    try {
      if (guard != null) {
        // A non-null result is returned directly; null falls through to FullAccess below.
        val level = calculateMaximumLevel(setting.value, RunAccessLevel.values())
        if (level != null) return level
      }
    } catch (e: RuntimeException) {
      val wrapped = try { wrapRunLevelFailure(e, 2277963694299338599L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapRunLevelFailure(wrapped, 2277963694299338599L, key)
    }
    // Default when the guard is null, the setting is absent, or its value is unknown.
    return RunAccessLevel.FullAccess
  }

  /**
   * Resolves the tool window access level the same way, with all ToolWindowAccessLevel constants
   * as candidates and FullAccess as the default.
   */
  fun maximumToolWindowAccessLevel() : ToolWindowAccessLevel {
    val key = 139498378650452L
    // The guard comes from call-site slot 31; null means FullAccess without reading the registry.
    val guard = toolWindowGuard(7479887777280265015L, key)
    val setting = try {
      if (guard == null) return ToolWindowAccessLevel.FullAccess
      // The key name is decoded from the table, and a missing setting returns FullAccess through
      // the ?:.
      osRegistryConfigProvider.get(decodeString(2135785650 + (-19941).toChar().code, -2135785650 + -(-3124).toChar().code, key.toInt()))
        ?: return ToolWindowAccessLevel.FullAccess
    } catch (e: RuntimeException) {
      val wrapped = try { wrapToolWindowSettingFailure(e, 7479806589925895990L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapToolWindowSettingFailure(wrapped, 7479806589925895990L, key)
    }
    try {
      if (guard != null) {
        // The match is case-insensitive, and an unknown value logs a warning listing every
        // ToolWindowAccessLevel name.
        val level = calculateMaximumLevel(setting.value, ToolWindowAccessLevel.values())
        if (level != null) return level
      }
    } catch (e: RuntimeException) {
      val wrapped = try { wrapToolWindowLevelFailure(e, 7479806589925895990L, key) } catch (inner: RuntimeException) { inner }
      throw rewrapToolWindowLevelFailure(wrapped, 7479806589925895990L, key)
    }
    // Fallback for a null guard or an unmatched setting value.
    return ToolWindowAccessLevel.FullAccess
  }

  /**
   * Builds a model from an empty list and the four maxima. Kotlin evaluates arguments left to
   * right, so the settings are read in the order file, terminal, run, tool window, each through
   * its own registry lookup.
   */
  fun maximumAllowedPermissionsModel() : MutablePermissionModel {
    return MutablePermissionModel(ArrayList(), maximumFileAccessLevel(), maximumTerminalAccessLevel(), maximumRunAccessLevel(), maximumToolWindowAccessLevel())
  }

  /**
   * Masked string entries unpacked in init; decodeString reads the entry at a slot and decodes it.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Lazy cache parallel to encryptedStrings, where null at a slot means that entry has not been
   * decoded yet.
   */
  private val decodedStrings: Array<String?>

  /**
   * Runs before the logger and provider initializers below because Kotlin runs object initializers
   * and init blocks in source order, so decodeString finds encryptedStrings already set.
   */
  init {
    val strings = arrayOfNulls<String>(12)
    var count = 0
    // Each blob is a run of length-prefixed segments, XOR-masked with the blob's key
    fun unpack(blob: String, firstLength: Int, blobKey: Int) {
      // The first segment's length comes from the caller; every later length is read from the blob
      // itself.
      var length = firstLength
      // Starting at -1 makes the increment at the top of the loop land on 0 for the first segment,
      // and step past the length char for each later one.
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var j = 0
        do {
          // Each char is XORed with blobKey and one of seven constants chosen by its position
          // modulo 7; XOR undoes itself, so the same masks both hide and restore a segment.
          val mask = when (j % 7) {
            0 -> 126
            1 -> 21
            2 -> 62
            3 -> 87
            4 -> 98
            5 -> 79
            else -> 22
          }
          // For example, at j = 8 the position modulo 7 is 1, so the char is XORed with blobKey
          // xor 21.
          chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        // count advances once per segment across both blobs, so together they may hold at most 12
        // segments or the store overflows strings.
        strings[count++] = String(chars).intern()
        // Moves to the char right after the segment, which holds the next segment's length if one
        // follows.
        position += length
        // Stops when no length char remains after the last segment.
        if (position >= blob.length) break
        // The next segment's length is the numeric code of that char.
        length = blob[position].code
      }
    }
    // The first blob fills slots from 0 and the second continues at the slot where count stopped.
    unpack("", 12, 8)
    unpack("", 26, 117)
    encryptedStrings = strings
    // The cache has the same 12 slots as the entry table.
    decodedStrings = arrayOfNulls(12)
  }

  /**
   * Declared after init, so the table is in place for any decodeString call made while the
   * remaining properties initialize.
   */
  private val logger: Logger = Logger.getInstance(OsRegistryPermissionRestrictions::class.java)
  /**
   * The provider is created once with a decoded name and then serves every registry lookup in this
   * object.
   */
  private val osRegistryConfigProvider: OsRegistryConfigProvider =
    OsRegistryConfigProvider(decodeString(1855295850 + 24592, 1855295850 + 3826, 62339010633953L.toInt()))

  // Decodes an entry of the string table once and caches it
  private fun decodeString(selector: Int, mask: Int, methodKey: Int): String {
    // selector, methodKey and 0x5190 are XORed and cut to 16 bits. The result must fall in 0..11
    // to index the 12-entry tables, and any other value throws ArrayIndexOutOfBoundsException.
    val slot = (selector xor methodKey xor 0x5190) and 0xffff
    // Decoding happens once per slot, and later calls return the cached string.
    if (decodedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first char selects a seed from this 256-case table; code 255
      // takes the else branch.
      val seed = when (chars[0].code and 0xff) {
        0 -> 1
        1 -> 2
        2 -> 205
        3 -> 233
        4 -> 5
        5 -> 237
        6 -> 180
        7 -> 48
        8 -> 27
        9 -> 147
        10 -> 124
        11 -> 92
        12 -> 74
        13 -> 59
        14 -> 218
        15 -> 95
        16 -> 38
        17 -> 80
        18 -> 56
        19 -> 191
        20 -> 52
        21 -> 201
        22 -> 235
        23 -> 136
        24 -> 78
        25 -> 135
        26 -> 67
        27 -> 144
        28 -> 198
        29 -> 101
        30 -> 249
        31 -> 60
        32 -> 208
        33 -> 32
        34 -> 189
        35 -> 123
        36 -> 159
        37 -> 65
        38 -> 63
        39 -> 77
        40 -> 125
        41 -> 47
        42 -> 192
        43 -> 83
        44 -> 19
        45 -> 54
        46 -> 196
        47 -> 183
        48 -> 45
        49 -> 188
        50 -> 120
        51 -> 9
        52 -> 155
        53 -> 206
        54 -> 62
        55 -> 177
        56 -> 119
        57 -> 127
        58 -> 13
        59 -> 253
        60 -> 156
        61 -> 98
        62 -> 6
        63 -> 216
        64 -> 81
        65 -> 22
        66 -> 173
        67 -> 153
        68 -> 225
        69 -> 107
        70 -> 128
        71 -> 90
        72 -> 229
        73 -> 10
        74 -> 176
        75 -> 163
        76 -> 94
        77 -> 139
        78 -> 72
        79 -> 232
        80 -> 118
        81 -> 85
        82 -> 100
        83 -> 150
        84 -> 12
        85 -> 226
        86 -> 190
        87 -> 11
        88 -> 53
        89 -> 40
        90 -> 217
        91 -> 88
        92 -> 131
        93 -> 161
        94 -> 169
        95 -> 151
        96 -> 157
        97 -> 110
        98 -> 105
        99 -> 97
        100 -> 142
        101 -> 172
        102 -> 146
        103 -> 252
        104 -> 112
        105 -> 255
        106 -> 145
        107 -> 234
        108 -> 104
        109 -> 158
        110 -> 220
        111 -> 115
        112 -> 0
        113 -> 8
        114 -> 73
        115 -> 241
        116 -> 178
        117 -> 68
        118 -> 111
        119 -> 4
        120 -> 210
        121 -> 223
        122 -> 193
        123 -> 133
        124 -> 87
        125 -> 46
        126 -> 138
        127 -> 185
        128 -> 49
        129 -> 221
        130 -> 34
        131 -> 58
        132 -> 39
        133 -> 129
        134 -> 91
        135 -> 245
        136 -> 240
        137 -> 214
        138 -> 103
        139 -> 242
        140 -> 35
        141 -> 71
        142 -> 143
        143 -> 222
        144 -> 166
        145 -> 89
        146 -> 179
        147 -> 140
        148 -> 200
        149 -> 50
        150 -> 207
        151 -> 106
        152 -> 194
        153 -> 7
        154 -> 209
        155 -> 195
        156 -> 219
        157 -> 213
        158 -> 174
        159 -> 162
        160 -> 251
        161 -> 114
        162 -> 175
        163 -> 82
        164 -> 24
        165 -> 86
        166 -> 202
        167 -> 126
        168 -> 224
        169 -> 130
        170 -> 28
        171 -> 204
        172 -> 51
        173 -> 55
        174 -> 227
        175 -> 199
        176 -> 187
        177 -> 238
        178 -> 168
        179 -> 171
        180 -> 250
        181 -> 84
        182 -> 160
        183 -> 154
        184 -> 14
        185 -> 44
        186 -> 132
        187 -> 43
        188 -> 122
        189 -> 121
        190 -> 3
        191 -> 228
        192 -> 61
        193 -> 243
        194 -> 41
        195 -> 167
        196 -> 215
        197 -> 99
        198 -> 186
        199 -> 152
        200 -> 79
        201 -> 33
        202 -> 203
        203 -> 116
        204 -> 184
        205 -> 141
        206 -> 42
        207 -> 31
        208 -> 57
        209 -> 30
        210 -> 182
        211 -> 134
        212 -> 149
        213 -> 29
        214 -> 26
        215 -> 230
        216 -> 231
        217 -> 247
        218 -> 137
        219 -> 108
        220 -> 96
        221 -> 148
        222 -> 239
        223 -> 170
        224 -> 23
        225 -> 246
        226 -> 236
        227 -> 66
        228 -> 254
        229 -> 109
        230 -> 244
        231 -> 197
        232 -> 18
        233 -> 165
        234 -> 212
        235 -> 15
        236 -> 76
        237 -> 211
        238 -> 75
        239 -> 248
        240 -> 25
        241 -> 102
        242 -> 21
        243 -> 37
        244 -> 16
        245 -> 93
        246 -> 17
        247 -> 64
        248 -> 181
        249 -> 117
        250 -> 164
        251 -> 20
        252 -> 70
        253 -> 36
        254 -> 69
        else -> 113
      }
      // Mixing the caller's mask with methodKey gives the two starting key bytes below.
      val combined = mask xor methodKey
      // The low byte minus the seed, wrapped into 0..255. For example, a low byte of 16 with seed
      // 27 gives -11, which becomes 245.
      var evenKey = (combined and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of combined, minus the seed, wrapped into 0..255 the same way.
      var oddKey = ((combined and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use two separate running keys, so each parity forms its own chain.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each decode the key is rotated right by 3 within 8 bits and XORed with the
          // decoded char, so every key depends on the earlier chars of the same parity. For
          // example, key 1 rotates to 32 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interning lets equal decoded texts share one String instance.
      decodedStrings[slot] = String(chars).intern()
    }
    // Non-null here because the branch above fills the slot whenever it was empty.
    return decodedStrings[slot]!!
  }

  private fun RuntimeException.identity() : RuntimeException = this

  // Call sites below are linked lazily through DynamicCallBootstrap and cached in CallSiteCell.cells
  private fun levelGuard(siteId: Long, methodKey: Long): String? {
    // Slot 0 is null until the first link attempt. A LinkageError from linking is stored in the
    // cell, so later calls rethrow it through get() instead of linking again.
    var linked = CallSiteCell.cells.get(0)
    if (linked == null) {
      linked = try {
        // The bootstrap handle gets the lookup, a name and the (long,long)String type, as an
        // invokedynamic bootstrap method would.
        CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(0, null, error)
      }
    }
    try {
      // invokeExact needs the call's types to equal the site's type exactly; the Long arguments
      // and the String? cast give (long,long)String, which site() already checked against the
      // target.
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as String?
    } catch (thrown: Throwable) {
      // pass rethrows whatever the target threw, unchanged, including checked exceptions.
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Every linker uses this handle, cached in slot 1. If findStatic fails with a
   * ReflectiveOperationException, failure() turns it into a LinkageError, which is stored like any
   * other linking error.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = CallSiteCell.cells.get(1)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DynamicCallBootstrap::class.java, "", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        CallSiteCell.keep(1, null, CallSiteCell.failure(error))
      } catch (error: LinkageError) {
        CallSiteCell.keep(1, null, error)
      }
    }
    // Returns the cached handle, or throws the stored error again on every call after a failed
    // lookup.
    return linked.get() as MethodHandle
  }

  /**
   * (Lookup, String, MethodType) -> CallSite, which is the standard shape of an invokedynamic
   * bootstrap method.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  /**
   * (long, long) -> String, shared by the four guard sites.
   */
  private fun guardType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * Slot 2 links a site of type (long,long)int with the same store-once, rethrow-on-failure scheme
   * as the guard sites.
   */
  private fun readGuardCounter(siteId: Long, methodKey: Long): Int {
    var linked = CallSiteCell.cells.get(2)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", counterReadType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(2, null, error)
      }
    }
    try {
      // The Int cast fixes the call's return type to primitive int so that it matches
      // counterReadType exactly.
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as Int
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * (long, long) -> int.
   */
  private fun counterReadType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
    return MethodType.methodType(Int::class.java, parameters)
  }

  /**
   * Slot 3 links a void site taking the counter first and then the two longs.
   */
  private fun writeGuardCounter(counter: Int, siteId: Long, methodKey: Long) {
    var linked = CallSiteCell.cells.get(3)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", counterWriteType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(3, null, error)
      }
    }
    try {
      (linked.get() as CallSite).target.invokeExact(counter, siteId, methodKey)
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Void.TYPE is the class for primitive void, which the void return of the call site requires.
   */
  private fun counterWriteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Int::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(Void.TYPE, parameters)
  }

  /**
   * Slot 4 is the first wrapper for a failed name match. failure is typed Any so that the call
   * matches the Object parameter of wrapperType exactly.
   */
  private fun wrapMatchFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(4)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(4, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * (Object, long, long) -> RuntimeException, shared by every wrap and rewrap site.
   */
  private fun wrapperType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  /**
   * Slot 5 is the second stage of the match-failure handling; its input is either the first
   * wrapper's result or the exception that wrapper threw.
   */
  private fun rewrapMatchFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(5)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(5, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 6 wraps a failure of the early-return check in calculateMaximumLevel, in a single stage.
   */
  private fun wrapLevelCheckFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(6)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(6, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 7 wraps a failure while collecting the constant names for the warning, in a single stage.
   */
  private fun wrapLevelNamesFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(7)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(7, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 8 is the terminal guard; maximumTerminalAccessLevel returns FullAccess when it yields
   * null.
   */
  private fun terminalGuard(siteId: Long, methodKey: Long): String? {
    var linked = CallSiteCell.cells.get(8)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(8, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as String?
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 9 is the first-stage wrapper for a failed terminal setting read.
   */
  private fun wrapTerminalSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(9)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(9, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 10 is the second stage for a failed terminal setting read; the exception it returns is
   * the one thrown.
   */
  private fun rewrapTerminalSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(10)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(10, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 11 is the first stage for a failure while checking the Request index.
   */
  private fun wrapRequestIndexFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(11)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(11, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 12 is the second stage for the Request index check.
   */
  private fun rewrapRequestIndexFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(12)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(12, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 13 is the first stage for a failure while copying the array without Request; it is
   * reached from inside the Array initializer lambda.
   */
  private fun wrapRequestCopyFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(13)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(13, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 14 is the second stage for the Request copy.
   */
  private fun rewrapRequestCopyFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(14)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(14, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 15 is the first stage for a failure while checking the Disabled index.
   */
  private fun wrapDisabledIndexFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(15)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(15, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 16 is the second stage for the Disabled index check.
   */
  private fun rewrapDisabledIndexFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(16)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(16, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 17 wraps a failure while copying the array without Disabled, and it uses only a single
   * stage.
   */
  private fun wrapDisabledCopyFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(17)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(17, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 18 wraps a failure while computing the shrunken length for the Disabled removal, also in
   * a single stage.
   */
  private fun wrapDisabledStepFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(18)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(18, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 19 is the first stage for a failure while matching the terminal setting to a level.
   */
  private fun wrapTerminalLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(19)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(19, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 20 is the second stage for the terminal level match.
   */
  private fun rewrapTerminalLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(20)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(20, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 21 is the file guard; a null result makes maximumFileAccessLevel return FullAccess.
   */
  private fun fileGuard(siteId: Long, methodKey: Long): String? {
    var linked = CallSiteCell.cells.get(21)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(21, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as String?
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 22 is the first stage for a failed file setting read.
   */
  private fun wrapFileSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(22)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(22, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 23 is the second stage for the file setting read.
   */
  private fun rewrapFileSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(23)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(23, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 24 is the first stage for a failure while matching the file level.
   */
  private fun wrapFileLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(24)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(24, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 25 is the second stage for the file level match.
   */
  private fun rewrapFileLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(25)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(25, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 26 is the run guard and has the same (long,long)String type as the other guards.
   */
  private fun runGuard(siteId: Long, methodKey: Long): String? {
    var linked = CallSiteCell.cells.get(26)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(26, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as String?
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 27 is the first stage for a failed run setting read.
   */
  private fun wrapRunSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(27)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(27, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 28 is the second stage for the run setting read.
   */
  private fun rewrapRunSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(28)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(28, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 29 is the first stage for a failure while matching the run level.
   */
  private fun wrapRunLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(29)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(29, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 30 is the second stage for the run level match.
   */
  private fun rewrapRunLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(30)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(30, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 31 is the tool window guard; a null result makes the caller return FullAccess.
   */
  private fun toolWindowGuard(siteId: Long, methodKey: Long): String? {
    var linked = CallSiteCell.cells.get(31)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(31, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(siteId, methodKey) as String?
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 32 is the first stage for a failed tool window setting read.
   */
  private fun wrapToolWindowSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(32)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(32, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 33 is the second stage for the tool window setting read.
   */
  private fun rewrapToolWindowSettingFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(33)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(33, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 34 is the first stage for a failure while matching the tool window level.
   */
  private fun wrapToolWindowLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(34)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(34, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Slot 35 is the last slot and the second stage for the tool window level match. Each index from
   * 0 to 35 belongs to exactly one function, and reusing one would hand back a call site of
   * another type.
   */
  private fun rewrapToolWindowLevelFailure(failure: Any, siteId: Long, methodKey: Long): RuntimeException {
    var linked = CallSiteCell.cells.get(35)
    if (linked == null) {
      linked = try {
        CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapperType()), null)
      } catch (error: LinkageError) {
        CallSiteCell.keep(35, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, siteId, methodKey) as RuntimeException
    } catch (thrown: Throwable) {
      throw CallSiteCell.pass(thrown)
    }
  }

  /**
   * Holds the outcome of one link attempt: either the linked value, or the LinkageError raised
   * while linking it.
   */
  private class CallSiteCell private constructor(private val value: Any?, private val error: LinkageError?) {
    /**
     * Throws the stored error if there is one, so a failed link fails the same way on every use;
     * otherwise it returns the value.
     */
    fun get(): Any? = error?.let { throw it } ?: value

    companion object {
      /**
       * One slot for each linked helper, indices 0 through 35.
       */
      val cells = AtomicReferenceArray<CallSiteCell?>(36)

      fun keep(index: Int, value: Any?, error: LinkageError?): CallSiteCell {
        // compareAndSet lets only the first writer store a cell. A thread that loses the race
        // drops its own result and returns the stored cell, so all threads end up using one
        // outcome.
        cells.compareAndSet(index, null, CallSiteCell(value, error))
        return cells[index]!!
      }

      /**
       * arguments are the lookup, the name and the requested MethodType, passed on to the
       * bootstrap handle unchanged.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          // A bootstrap result that is not a CallSite is rejected with ClassCastException, which
          // is then wrapped below.
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // arguments[2] is the requested type, and a target of any other type is rejected before
          // a caller can invokeExact it.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) !== MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Maps a reflective lookup failure to the matching LinkageError. For example, a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message, and
       * its cause is set to that exception.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          // A cause that is already a LinkageError is returned as it is, with no new wrapper.
          return cause
        }
        // IncompatibleClassChangeError is the default for any subclass not checked below.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The original cause is chained when there is one; otherwise the reflective exception
        // itself becomes the cause.
        error.initCause(if (cause == null) thrown else cause)
        return error
      }

      /**
       * Declared to return RuntimeException but it only throws, so callers can write throw pass(t)
       * to end a catch block while rethrowing any Throwable unchanged.
       */
      fun pass(thrown: Throwable): RuntimeException = throw thrown
    }
  }

}
