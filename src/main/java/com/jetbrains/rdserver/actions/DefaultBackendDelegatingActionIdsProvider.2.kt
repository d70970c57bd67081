package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.DynamicCallBootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
    companion object {
        private val encodedStrings: Array<String>

        private val decodedStrings: Array<String?>

        // Decodes the string at the slot selected by indexCode/mask, caching the result.
        private fun decryptString(indexCode: Int, keyCode: Int, mask: Int): String {
            // The slot index is always kept within 0..0xffff, but it must also fall inside
            // encodedStrings, or the array access throws.
            val index = (indexCode xor mask xor 0x1f69) and 0xffff

            // Each slot is decoded at most once and then served from the cache. The check and the
            // store are not synchronized, so two threads may both decode the same slot. Both
            // produce the same interned string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index].toCharArray()

                // Only the low byte of the first character selects the shift. Every value from 0
                // to 254 has its own case, and 255 falls to the else branch. An empty encoded
                // string would throw here.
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

                // The low byte of the mixed key seeds the even-position key and the next byte
                // seeds the odd-position key. Each has the shift subtracted and is wrapped back
                // into 0..255. For example, a low byte of 10 with a shift of 14 gives -4, which
                // becomes 252.
                val mixed = keyCode xor mask
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }

                for (i in chars.indices) {
                    // Even and odd positions use separate keys. Each key is then rotated right by
                    // three bits within one byte and mixed with the character just produced, so
                    // every character depends on all earlier characters at the same parity.
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }

                // The result is interned, so repeated lookups of equal text return the same
                // instance.
                decodedStrings[index] = String(chars).intern()
            }

            return decodedStrings[index]!!
        }

        // Lazily links call site slot 0 through the bootstrap method and invokes it.
        private fun linkBoolean(first: Long, second: Long): Boolean {
            // Each cell is filled once. It holds either the linked call site or the LinkageError
            // raised while linking it, so a failed link is remembered rather than retried on every
            // call.
            var linked = Linkage.cells.get(0)
            if (linked == null) {
                linked = try {
                    Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", booleanLongsType()), null)
                } catch (error: LinkageError) {
                    Linkage.keep(0, null, error)
                }
            }
            try {
                // invokeExact requires the call's signature to match booleanLongsType exactly: two
                // long arguments and a boolean result. Any mismatch fails when the call is made.
                return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
            } catch (thrown: Throwable) {
                // Every throwable from the target, including checked exceptions, goes through
                // Linkage.pass before it is rethrown.
                throw Linkage.pass(thrown)
            }
        }

        private fun bootstrapHandle(): MethodHandle {
            // The bootstrap handle is shared by every call site, so it is looked up once and
            // cached in slot 1.
            var linked = Linkage.cells.get(1)
            if (linked == null) {
                linked = try {
                    Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicCallBootstrap::class.java, "a", bootstrapMethodType()), null)
                } catch (error: ReflectiveOperationException) {
                    // A reflective lookup failure is converted by Linkage.failure before it is
                    // stored. A LinkageError is stored as it is. Either one is what later callers
                    // see in place of the handle.
                    Linkage.keep(1, null, Linkage.failure(error))
                } catch (error: LinkageError) {
                    Linkage.keep(1, null, error)
                }
            }
            return linked.get() as MethodHandle
        }

        private fun bootstrapMethodType(): MethodType {
            // This is the standard bootstrap signature of lookup, name and type returning a
            // CallSite. The static method being looked up must declare exactly this type.
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        private fun booleanLongsType(): MethodType {
            // The types are primitive long and boolean, which matches the invokeExact call in
            // linkBoolean.
            val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
            return MethodType.methodType(Boolean::class.java, parameters)
        }

        // Lazily links call site slot 2 through the bootstrap method and invokes it.
        private fun linkRuntimeException(argument: Any, first: Long, second: Long): RuntimeException {
            var linked = Linkage.cells.get(2)
            if (linked == null) {
                linked = try {
                    // This uses the same bootstrap and the same name as slot 0 but a different
                    // type. The bootstrap therefore receives a distinct MethodType for each slot.
                    Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", runtimeExceptionType()), null)
                } catch (error: LinkageError) {
                    Linkage.keep(2, null, error)
                }
            }
            try {
                // The exact signature here is (Object, long, long) returning RuntimeException. The
                // argument is passed typed as Any, which keeps its static type as Object for
                // invokeExact.
                return (linked.get() as CallSite).target.invokeExact(argument, first, second) as RuntimeException
            } catch (thrown: Throwable) {
                // Failures while invoking the call are passed through Linkage.pass, the same way
                // as in linkBoolean.
                throw Linkage.pass(thrown)
            }
        }

    }

}
