/*
 * Answers policy questions about IDE actions for a remote backend: which action IDs it handles,
 * which need an immediate editor result, what access each one requires, which parent groups are
 * hinted, and whether an action, or an action bound to a shortcut, is black-listed. Every answer
 * comes from fixed companion maps and sets, and no override reads its session argument. When trace
 * logging is on, a black-list decision is logged with text that decryptString decodes from a
 * string table and caches per slot. The remaining companion helpers link method-handle call sites
 * lazily through DynamicCallBootstrap.bootstrap. Each link result, or the linkage error that
 * stopped it, is kept in one of 25 shared CallSiteLinkage cells. The bootstrap handle in cell 1 is
 * resolved before any call site in another cell is linked.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.isSingleFirstLetter
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rd.ide.model.DynamicCallBootstrap
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.Logger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rdserver.core.RemoteProjectSession
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * The class holds no instance state, so every instance returns answers from the same companion
 * data.
 */
class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
  companion object {
    private val logger: Logger = getLogger<DefaultBackendDelegatingActionIdsProvider>()

    /**
     * Returned as it is by getHintParentGroupIds. The List values are exposed as Collection
     * because Kotlin's Map is covariant in its value type.
     */
    private val PARENT_GROUP_HINTS: Map<String, List<AddToGroupRuleModel>> = emptyMap()

    /**
     * Plays two roles. The key set is the editor-immediate-result set, and each value is the
     * access requirement that getAccessRequirements returns when the ID is not in ACTION_IDS.
     */
    private val EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS: Map<String, AccessRequirements.Listed> = emptyMap()

    /**
     * Its key set answers getActionIds, and it is the first map consulted by
     * getAccessRequirements.
     */
    private val ACTION_IDS: Map<String, AccessRequirements> = emptyMap()

    /**
     * An ID found here by exact match is black-listed, and it carries no access requirement of its
     * own.
     */
    private val BLACK_LISTED_ACTION_IDS: Set<String> = emptySet()

    /**
     * An ID here counts as black-listed by isBlackListed, yet getAccessRequirements still returns
     * its listed requirement when neither earlier map has the ID.
     */
    private val WEAK_BLACK_LISTED_ACTION_IDS: Map<String, AccessRequirements.Listed> = emptyMap()

    /**
     * Matched by containment: an action ID is black-listed when any entry occurs anywhere inside
     * it, not only when it equals the entry.
     */
    private val BLACK_LISTED_SUBSTRINGS: Set<String> = emptySet()

    /**
     * Maps a shortcut to the one action ID still allowed to use it. Any other action bound to that
     * shortcut is black-listed.
     */
    private val BLACK_LISTED_SHORTCUTS: Map<Shortcut, String> = emptyMap()

    private fun RuntimeException.passThrough(): RuntimeException = this

    /**
     * Parallel to decodedStrings: the slot index selects an entry in both arrays.
     */
    private val encodedStrings: Array<String>

    /**
     * A null slot means that entry has not been decoded yet. Once set, a slot is never cleared.
     */
    private val decodedStrings: Array<String?>

    // The string table ships empty.
    init {
      // encodedStrings must be assigned first, because decodedStrings takes its length from it and
      // the two arrays have to stay the same size.
      encodedStrings = emptyArray()
      decodedStrings = arrayOfNulls(encodedStrings.size)
    }

    // Decodes the string at the slot selected by indexCode/mask, caching the result.
    private fun decryptString(indexCode: Int, keyCode: Int, mask: Int): String {
      // The mask is XORed into both the index and the key, so a caller must pass the same mask to
      // both, as isBlackListed does. The result is cut to 16 bits and must be below
      // encodedStrings.size.
      val index = (indexCode xor mask xor 0x1f69) and 0xffff

      // There is no lock. Two threads can decode the same slot at once, but both start from the
      // same inputs, so they store equal strings.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index].toCharArray()

        // The shift is chosen from a fixed 256-way table keyed by the low byte of the first
        // encoded char. That byte ranges from 0 to 255 and 0 to 254 are listed, so the else branch
        // is reached only by 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 226
          1 -> 14
          2 -> 247
          3 -> 69
          4 -> 85
          5 -> 221
          6 -> 146
          7 -> 70
          8 -> 27
          9 -> 125
          10 -> 45
          11 -> 56
          12 -> 228
          13 -> 31
          14 -> 225
          15 -> 165
          16 -> 174
          17 -> 115
          18 -> 88
          19 -> 154
          20 -> 129
          21 -> 202
          22 -> 117
          23 -> 145
          24 -> 100
          25 -> 5
          26 -> 167
          27 -> 11
          28 -> 143
          29 -> 208
          30 -> 255
          31 -> 128
          32 -> 92
          33 -> 72
          34 -> 123
          35 -> 10
          36 -> 150
          37 -> 121
          38 -> 224
          39 -> 71
          40 -> 28
          41 -> 229
          42 -> 82
          43 -> 149
          44 -> 176
          45 -> 77
          46 -> 103
          47 -> 66
          48 -> 4
          49 -> 204
          50 -> 164
          51 -> 96
          52 -> 26
          53 -> 9
          54 -> 51
          55 -> 177
          56 -> 122
          57 -> 15
          58 -> 240
          59 -> 23
          60 -> 140
          61 -> 80
          62 -> 33
          63 -> 216
          64 -> 200
          65 -> 22
          66 -> 20
          67 -> 245
          68 -> 44
          69 -> 242
          70 -> 38
          71 -> 8
          72 -> 254
          73 -> 210
          74 -> 75
          75 -> 57
          76 -> 18
          77 -> 1
          78 -> 137
          79 -> 214
          80 -> 132
          81 -> 203
          82 -> 183
          83 -> 181
          84 -> 55
          85 -> 207
          86 -> 222
          87 -> 95
          88 -> 37
          89 -> 59
          90 -> 196
          91 -> 127
          92 -> 152
          93 -> 107
          94 -> 211
          95 -> 119
          96 -> 223
          97 -> 116
          98 -> 64
          99 -> 54
          100 -> 21
          101 -> 139
          102 -> 0
          103 -> 232
          104 -> 234
          105 -> 113
          106 -> 40
          107 -> 147
          108 -> 105
          109 -> 142
          110 -> 198
          111 -> 159
          112 -> 29
          113 -> 65
          114 -> 252
          115 -> 209
          116 -> 197
          117 -> 248
          118 -> 53
          119 -> 97
          120 -> 102
          121 -> 220
          122 -> 206
          123 -> 36
          124 -> 34
          125 -> 168
          126 -> 58
          127 -> 250
          128 -> 61
          129 -> 101
          130 -> 124
          131 -> 109
          132 -> 111
          133 -> 126
          134 -> 32
          135 -> 241
          136 -> 68
          137 -> 205
          138 -> 231
          139 -> 131
          140 -> 162
          141 -> 84
          142 -> 19
          143 -> 169
          144 -> 42
          145 -> 238
          146 -> 25
          147 -> 46
          148 -> 251
          149 -> 60
          150 -> 91
          151 -> 141
          152 -> 43
          153 -> 227
          154 -> 134
          155 -> 74
          156 -> 157
          157 -> 189
          158 -> 62
          159 -> 219
          160 -> 184
          161 -> 89
          162 -> 236
          163 -> 161
          164 -> 235
          165 -> 120
          166 -> 86
          167 -> 195
          168 -> 90
          169 -> 212
          170 -> 144
          171 -> 112
          172 -> 192
          173 -> 215
          174 -> 194
          175 -> 78
          176 -> 6
          177 -> 175
          178 -> 47
          179 -> 244
          180 -> 39
          181 -> 73
          182 -> 108
          183 -> 106
          184 -> 50
          185 -> 201
          186 -> 179
          187 -> 17
          188 -> 153
          189 -> 158
          190 -> 24
          191 -> 48
          192 -> 110
          193 -> 217
          194 -> 63
          195 -> 118
          196 -> 135
          197 -> 187
          198 -> 190
          199 -> 136
          200 -> 237
          201 -> 249
          202 -> 163
          203 -> 133
          204 -> 93
          205 -> 156
          206 -> 104
          207 -> 130
          208 -> 79
          209 -> 188
          210 -> 138
          211 -> 99
          212 -> 83
          213 -> 186
          214 -> 155
          215 -> 67
          216 -> 7
          217 -> 81
          218 -> 172
          219 -> 166
          220 -> 193
          221 -> 87
          222 -> 218
          223 -> 41
          224 -> 246
          225 -> 13
          226 -> 49
          227 -> 171
          228 -> 30
          229 -> 199
          230 -> 148
          231 -> 12
          232 -> 114
          233 -> 160
          234 -> 243
          235 -> 98
          236 -> 178
          237 -> 213
          238 -> 94
          239 -> 76
          240 -> 185
          241 -> 3
          242 -> 170
          243 -> 233
          244 -> 35
          245 -> 191
          246 -> 239
          247 -> 173
          248 -> 52
          249 -> 182
          250 -> 16
          251 -> 253
          252 -> 2
          253 -> 230
          254 -> 180
          else -> 151
        }

        // Bits 0 to 7 of keyCode xor mask seed the key for even positions, and bits 8 to 15 seed
        // the key for odd positions. Each seed is lowered by the same shift.
        val mixed = keyCode xor mask
        var evenKey = (mixed and 0xff) - shift
        // Wraps the difference back into 0 to 255. For example, a low byte of 10 with a shift of
        // 30 gives -20, which becomes 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }

        // Even and odd positions use two independent key streams. After each char is XORed, its
        // key is rotated right by 3 within 8 bits and mixed with the decoded char. For example,
        // key 9 (00001001) rotates to 33 (00100001) before the XOR, so each later char depends on
        // every earlier char in its stream.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The feedback uses the char after it has been decoded, which is why the key update
            // must follow the assignment above and cannot come before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }

        // The interned copy is what every later call for this slot returns.
        decodedStrings[index] = String(chars).intern()
      }

      return decodedStrings[index]!!
    }

    // Lazily links call site slot 0 through the bootstrap method and invokes it.
    private fun linkBoolean(first: Long, second: Long): Boolean {
      // Cell 0 is filled at most once. The first attempt, successful or not, decides what every
      // later call sees.
      var linked = CallSiteLinkage.slots.get(0)
      if (linked == null) {
        // A LinkageError from the bootstrap handle or from linking is stored instead of thrown
        // here, so get() below rethrows it on this call and on every later one.
        linked = try {
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", booleanLongsType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact needs the call's own type to match the target exactly. Here that type is two
        // longs returning a primitive boolean, formed by the arguments and the cast, and it agrees
        // with booleanLongsType. A mismatch throws WrongMethodTypeException.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        // Every throwable from the target, including checked exceptions, goes through
        // CallSiteLinkage.pass before it is rethrown.
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Cell 1 holds the handle shared by every call-site slot. Each linking helper calls this
     * first, so a failed lookup here surfaces as a LinkageError that the caller then stores in its
     * own cell too.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked = CallSiteLinkage.slots.get(1)
      if (linked == null) {
        linked = try {
          // The static must accept (Lookup, String, MethodType) and return CallSite, which is the
          // type given by bootstrapMethodType.
          CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicCallBootstrap::class.java, "bootstrap", bootstrapMethodType()), null)
        } catch (error: ReflectiveOperationException) {
          // A reflective lookup failure is converted by CallSiteLinkage.failure before it is
          // stored. A LinkageError is stored as it is. Either one is what later callers
          // see in place of the handle.
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }
      }
      // Either returns the cached handle or rethrows the stored error. The cast does not fail for
      // a cell holding a successful lookup.
      return linked.get() as MethodHandle
    }

    /**
     * This is the standard invokedynamic bootstrap shape: a lookup, a name and a requested
     * MethodType, returning a CallSite.
     */
    private fun bootstrapMethodType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * In Kotlin, Long::class.java and Boolean::class.java are the primitive long and boolean
     * classes. That gives (long, long)boolean, which matches the primitive parameters of
     * linkBoolean and the checkFromSlot helpers.
     */
    private fun booleanLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
      return MethodType.methodType(Boolean::class.java, parameters)
    }

    // Lazily links call site slot 2 through the bootstrap method and invokes it.
    private fun linkRuntimeException(argument: Any, first: Long, second: Long): RuntimeException {
      // Cell 2 uses exceptionType. Its first parameter is Object, so the non-null argument here is
      // passed as an Object, just as the nullable value is in the slot 3 to 24 helpers.
      var linked = CallSiteLinkage.slots.get(2)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        // Failures while invoking the call are passed through CallSiteLinkage.pass, the same way
        // as in linkBoolean.
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }


    /**
     * A new MethodType is built on each access. site compares types with equality rather than
     * identity, so a fresh instance still matches the linked target.
     */
    @JvmStatic
    private val exceptionType: MethodType
      get() {
        return MethodType.methodType(RuntimeException::class.java,Any::class.java,java.lang.Long.TYPE,java.lang.Long.TYPE)
      }

    // Each call site is linked once into its slot, then invoked through the cached CallSite.
    @JvmStatic
    private fun exceptionFromSlot3(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[3]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Slots 4, 5 and 7 to 17 follow this same pattern. Only the cell index differs, so copies must
     * keep the index in slots[n] and in both keep calls the same.
     */
    @JvmStatic
    private fun exceptionFromSlot4(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[4]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot5(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[5]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Boolean-returning slots share booleanLongsType, so callers must pass exactly two longs.
     */
    @JvmStatic
    private fun checkFromSlot6(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.slots[6]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", booleanLongsType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot7(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[7]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot8(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[8]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(8, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot9(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[9]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(9, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot10(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[10]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(10, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot11(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[11]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(11, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot12(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[12]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(12, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot13(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[13]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(13, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot14(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[14]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(14, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot15(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[15]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(15, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot16(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[16]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(16, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot17(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[17]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(17, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Like slot 6, this slot links with booleanLongsType. The other slots from 3 to 24 use
     * exceptionType.
     */
    @JvmStatic
    private fun checkFromSlot18(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.slots[18]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", booleanLongsType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(18, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot19(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[19]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(19, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot20(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[20]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(20, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot21(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[21]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(21, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot22(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[22]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(22, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot23(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[23]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(23, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Cell 24 is the last index that slots, sized 25, can hold.
     */
    @JvmStatic
    private fun exceptionFromSlot24(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[24]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(24, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }
  }

  /**
   * The session is not consulted, so every session gets the same map instance.
   */
  override fun getHintParentGroupIds(session: RemoteProjectSession): Map<String, Collection<AddToGroupRuleModel>> {
    return PARENT_GROUP_HINTS
  }

  /**
   * Returns a key-set view of the companion map rather than a copy.
   */
  override fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession): Set<String> {
    return EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.keys
  }

  override fun getActionIds(session: RemoteProjectSession): Set<String> {
    return ACTION_IDS.keys
  }

  /**
   * The lookups run in a fixed order. An ID found in ACTION_IDS wins, then the editor map, then
   * the weak black list, so an ID present in several maps gets the requirement from the earliest
   * one. Null means the ID is in none of them.
   */
  override fun getAccessRequirements(actionId: String, session: RemoteProjectSession): AccessRequirements? {
    val mainMatch = ACTION_IDS[actionId]

    if (mainMatch != null) {
      return mainMatch
    }

    val editorMatch = EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS[actionId]

    if (editorMatch != null) {
      return editorMatch
    }

    val weakMatch = WEAK_BLACK_LISTED_ACTION_IDS[actionId]

    if (weakMatch != null) {
      return weakMatch
    }

    return null
  }

  /**
   * A true result means the ID matches at least one of the exact black list, the weak black list
   * or the substring set.
   */
  override fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean {
    // Only the low 32 bits survive key.toInt(). That value is the mask passed to every
    // decryptString call below.
    val key = 36039814655999L
    // All three flags are computed before they are combined, rather than short-circuited, so that
    // the trace message can report each one separately.
    val blackListing = BLACK_LISTED_ACTION_IDS.contains(actionId)
    val weak = WEAK_BLACK_LISTED_ACTION_IDS.containsKey(actionId)
    val contains = BLACK_LISTED_SUBSTRINGS.any { actionId.contains(it) }

    val blackListed = blackListing || weak || contains

    if (blackListed) {
      // The decoding and string building happen only when trace logging is enabled. When it is
      // off, a black-listed ID costs no decryptString calls.
      if (logger.isEnabled(LogLevel.Trace)) {
        logger.log(
          LogLevel.Trace,
          decryptString(744084390 - 8980, -744084390 - -11537, key.toInt()) + actionId +
            decryptString(744084390 - 8979, 744084390 - 8902, key.toInt()) + blackListing +
            decryptString(744084390 - 8982, 744084390 - 18388, key.toInt()) + weak +
            decryptString(744084390 - 8981, -744084390 - -16548, key.toInt()) + contains,
          null
        )
      }
    }

    return blackListed
  }

  /**
   * The checks run in order: an upper-letter shortcut or a single-first-letter shortcut
   * black-lists the action outright, before the reserved-shortcut map is consulted.
   */
  override fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean {
    return when {
      isUpperLetter(shortcut) -> true

      isSingleFirstLetter(shortcut) -> true

      else -> {
        // A listed shortcut is reserved for its mapped action; any other action using it is black-listed.
        val reservedForActionId = BLACK_LISTED_SHORTCUTS[shortcut]
          ?: return false

        // If shortcut S is reserved for "A", then "A" with S gives false and "B" with S gives
        // true. A shortcut absent from the map returns false through the elvis return above.
        reservedForActionId != actionId
      }
    }
  }

  // Holds a linked call site, or the linkage error that stopped it from being linked.
  private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?
  ) {
    /**
     * This state is shared by every linking helper in the provider's companion.
     */
    companion object {
      /**
       * There are 25 cells, indices 0 to 24. The provider's companion uses all of them, so any new slot
       * index has to stay below 25.
       */
      val slots = AtomicReferenceArray<CallSiteLinkage>(25)

      /**
       * Only the first compareAndSet on an empty cell succeeds. A later or concurrent writer's
       * entry is dropped, and it receives whatever the cell already holds, possibly an error entry
       * even though its own link succeeded.
       */
      @JvmStatic
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        slots.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return slots.get(cell)
      }

      /**
       * The arguments are expected to be the lookup, the name and the requested MethodType, in
       * that order, since arguments[2] is compared with the target's type. Any non-Error failure,
       * including the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
       * BootstrapMethodError. Because that is a LinkageError, the helpers' catch blocks store it.
       */
      @JvmStatic
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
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

      /**
       * The bootstrap must take at least two parameters, the first being Lookup, or
       * BootstrapMethodError is thrown. The result is passed through an identity handle for the
       * Class in arguments[2], so a value of the wrong type fails there and is wrapped like any
       * other failure.
       */
      @JvmStatic
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
          ) {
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
       * Turns a reflective lookup failure into the matching LinkageError. A cause that is already
       * a LinkageError is returned unchanged. Otherwise IncompatibleClassChangeError is the
       * default, and the later checks override it. For example, a NoSuchMethodException without a
       * cause becomes a NoSuchMethodError with the same message, whose cause is that exception.
       */
      @JvmStatic
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) {
          return thrown.cause as LinkageError
        }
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
        // The new error's cause is the underlying cause when there is one, and otherwise the
        // reflective exception itself.
        error.initCause(if (thrown.cause == null) thrown else thrown.cause)
        return error
      }

      // Rethrows any throwable unchanged.
      @JvmStatic
      fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
        // The cast to T is erased and never checked, so checked exceptions are rethrown without
        // being wrapped. The RuntimeException return type only lets callers write "throw
        // pass(...)", since this method always throws first.
        @Suppress("UNCHECKED_CAST")
        throw thrown as T
      }
    }

    /**
     * An error entry rethrows the same stored error instance on every call. A success entry
     * returns the linked value, which the callers cast to CallSite or MethodHandle.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }
  }
}
