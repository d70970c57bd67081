/*
 * Converts a FontPreferencesModel into a FontPreferences object, keeping only the font families
 * installed on this machine and falling back to the default family when a list would end up empty.
 * Each font function first calls a timestamps call site and discards its result. Any
 * RuntimeException it catches is handed to a rethrow call site. Every call site is linked lazily
 * through one bootstrap method handle and cached in its own slot of the shared cells array, so the
 * first outcome in a slot, a call site or a linkage error, is reused by every later call. The
 * decode routine and the encoded and decoded tables keep a cache of strings that are built on
 * first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.impl.FontPreferencesImpl
import com.intellij.util.ui.FontInfo
import com.jetbrains.codeWithMe.model.FontFamily2Size
import com.jetbrains.codeWithMe.model.FontPreferencesModel
import com.jetbrains.rd.ide.model.DynamicCallBootstrap
import com.jetbrains.rdserver.actions.ActionTimestamp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Returns the cached string for the slot selected by the three arguments, decoding and interning
 * it on the first request and returning the same instance afterwards.
 */
private fun decode(slot: Int, source: Int, target: Int): String {
	// The three ints are xored with a fixed constant and masked to 16 bits. The result indexes
	// decoded and encoded, which hold two entries, so callers must pass values that combine to 0
	// or 1, or the array access throws.
	val index = ((slot xor target xor -24396) and 65535)
	// Concurrent first calls may each decode the entry. The work is deterministic and the result
	// is interned, so they write equal text.
	if (decoded[index] == null) {
		val letters = encoded[index].toCharArray()
		// The starting offset comes from the table below, keyed by the low byte of the first
		// encoded character. Codes from 0 to 254 have their own entries, and every other value
		// takes the else branch.
		val delta = when (letters[0].code and 255) {
			0 -> 53
			1 -> 244
			2 -> 93
			3 -> 24
			4 -> 153
			5 -> 16
			6 -> 129
			7 -> 152
			8 -> 214
			9 -> 210
			10 -> 190
			11 -> 217
			12 -> 252
			13 -> 75
			14 -> 140
			15 -> 25
			16 -> 90
			17 -> 138
			18 -> 12
			19 -> 170
			20 -> 226
			21 -> 178
			22 -> 81
			23 -> 157
			24 -> 182
			25 -> 41
			26 -> 130
			27 -> 18
			28 -> 14
			29 -> 69
			30 -> 222
			31 -> 251
			32 -> 187
			33 -> 20
			34 -> 245
			35 -> 205
			36 -> 167
			37 -> 155
			38 -> 145
			39 -> 133
			40 -> 230
			41 -> 58
			42 -> 42
			43 -> 4
			44 -> 206
			45 -> 185
			46 -> 2
			47 -> 100
			48 -> 50
			49 -> 168
			50 -> 48
			51 -> 94
			52 -> 207
			53 -> 175
			54 -> 56
			55 -> 213
			56 -> 126
			57 -> 236
			58 -> 122
			59 -> 61
			60 -> 233
			61 -> 0
			62 -> 196
			63 -> 171
			64 -> 194
			65 -> 13
			66 -> 9
			67 -> 216
			68 -> 101
			69 -> 36
			70 -> 76
			71 -> 169
			72 -> 52
			73 -> 186
			74 -> 250
			75 -> 106
			76 -> 229
			77 -> 109
			78 -> 67
			79 -> 166
			80 -> 32
			81 -> 164
			82 -> 55
			83 -> 243
			84 -> 30
			85 -> 51
			86 -> 92
			87 -> 195
			88 -> 176
			89 -> 177
			90 -> 197
			91 -> 231
			92 -> 163
			93 -> 202
			94 -> 7
			95 -> 219
			96 -> 150
			97 -> 254
			98 -> 225
			99 -> 121
			100 -> 74
			101 -> 38
			102 -> 63
			103 -> 172
			104 -> 161
			105 -> 146
			106 -> 180
			107 -> 147
			108 -> 104
			109 -> 23
			110 -> 83
			111 -> 115
			112 -> 139
			113 -> 34
			114 -> 66
			115 -> 89
			116 -> 19
			117 -> 137
			118 -> 134
			119 -> 95
			120 -> 159
			121 -> 64
			122 -> 80
			123 -> 97
			124 -> 65
			125 -> 11
			126 -> 85
			127 -> 3
			128 -> 179
			129 -> 110
			130 -> 21
			131 -> 117
			132 -> 181
			133 -> 45
			134 -> 96
			135 -> 35
			136 -> 148
			137 -> 162
			138 -> 141
			139 -> 204
			140 -> 29
			141 -> 136
			142 -> 59
			143 -> 108
			144 -> 144
			145 -> 118
			146 -> 132
			147 -> 88
			148 -> 247
			149 -> 228
			150 -> 174
			151 -> 28
			152 -> 165
			153 -> 44
			154 -> 154
			155 -> 239
			156 -> 82
			157 -> 193
			158 -> 68
			159 -> 149
			160 -> 27
			161 -> 156
			162 -> 224
			163 -> 72
			164 -> 135
			165 -> 237
			166 -> 248
			167 -> 124
			168 -> 120
			169 -> 91
			170 -> 37
			171 -> 127
			172 -> 173
			173 -> 60
			174 -> 5
			175 -> 39
			176 -> 198
			177 -> 199
			178 -> 125
			179 -> 102
			180 -> 151
			181 -> 22
			182 -> 87
			183 -> 143
			184 -> 242
			185 -> 142
			186 -> 158
			187 -> 189
			188 -> 208
			189 -> 47
			190 -> 131
			191 -> 232
			192 -> 211
			193 -> 84
			194 -> 62
			195 -> 105
			196 -> 31
			197 -> 71
			198 -> 238
			199 -> 255
			200 -> 200
			201 -> 249
			202 -> 191
			203 -> 33
			204 -> 227
			205 -> 221
			206 -> 183
			207 -> 103
			208 -> 192
			209 -> 215
			210 -> 220
			211 -> 128
			212 -> 40
			213 -> 188
			214 -> 209
			215 -> 70
			216 -> 241
			217 -> 77
			218 -> 223
			219 -> 98
			220 -> 46
			221 -> 240
			222 -> 43
			223 -> 10
			224 -> 119
			225 -> 107
			226 -> 184
			227 -> 203
			228 -> 17
			229 -> 78
			230 -> 234
			231 -> 235
			232 -> 111
			233 -> 160
			234 -> 73
			235 -> 112
			236 -> 201
			237 -> 15
			238 -> 49
			239 -> 54
			240 -> 6
			241 -> 8
			242 -> 26
			243 -> 113
			244 -> 1
			245 -> 246
			246 -> 212
			247 -> 116
			248 -> 114
			249 -> 253
			250 -> 57
			251 -> 99
			252 -> 79
			253 -> 86
			254 -> 123
			else -> 218
		}
		// Even positions use a key taken from the low byte of source xor target, minus the offset,
		// wrapped into 0..255. For example, a low byte of 10 with an offset of 20 gives -10, which
		// becomes 246.
		var high = ((source     xor target) and 255) - delta
		if (high < 0) {
			high += 256
		}
		// Odd positions use a key taken from the second byte of source xor target, with the same
		// subtraction and wrap.
		var low = ((((source xor target) and 65535) shr 8) - delta)
		if (low < 0) {
			low += 256
		}
		// Even and odd characters have separate keys, so each key advances only on its own
		// positions.
		for (position in letters.indices) {
			when (position % 2) {
				0 -> {
					letters[position] = (letters[position].code xor high).toChar()
					// Rotates the key right by 3 within eight bits and then mixes in the character
					// just produced, so each output depends on all earlier ones of the same
					// parity. For example, a key of 1 rotates to 32 before the xor.
					high = ((((high ushr 3) or (high shl 5)) xor letters[position].code) and 255)
				}
				else -> {
					letters[position] = (letters[position].code xor low).toChar()
					low = ((((low ushr 3) or (low shl 5)) xor letters[position].code) and 255)
				}
			}
		}
		// Interning makes repeated lookups, and equal strings from elsewhere, share one instance.
		decoded.set(index, letters.concatToString().intern())
	}
	return decoded[index]!!
}

/**
 * Resolves the bootstrap handle once and stores the outcome in cell 1. A failed lookup is stored
 * as a LinkageError, so every later call throws that same error instead of retrying.
 */
private fun bootstrapHandle(): MethodHandle {
	var linked = cells[1]
	if (linked == null) {
		linked = try {
			// Looks up a static method on DynamicCallBootstrap with the standard bootstrap shape
			// built by bootstrapType.
			Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicCallBootstrap::class.java, "", bootstrapType()), null)
		}
		catch (error: ReflectiveOperationException) {
			// Reflective failures are converted to the matching LinkageError subclass by failure,
			// so the cell always holds an Error.
			Linkage.keep(1, null, Linkage.failure(error))
		}
		catch (error: LinkageError) {
			Linkage.keep(1, null, error)
		}
	}
	// Throws the stored error if the lookup failed. Otherwise returns the handle.
	return linked.get() as MethodHandle
}

/**
 * The standard invokedynamic bootstrap signature, which takes a Lookup, a name and a MethodType
 * and returns a CallSite.
 */
private fun bootstrapType(): MethodType {
	val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
	return MethodType.methodType(CallSite::class.java, parameters)
}

/**
 * The shape of the timestamps call sites: two longs in and an ActionTimestamp array out.
 */
private fun timestampsType(): MethodType {
	val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
	return MethodType.methodType(Array<ActionTimestamp>::class.java, parameters)
}

/**
 * The shape of the rethrow call sites: the caught exception as Any plus two longs, returning a
 * RuntimeException.
 */
private fun rethrowType(): MethodType {
	val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
	return MethodType.methodType(RuntimeException::class.java, parameters)
}

/**
 * Timestamps call site cached in cell 0. Its first call runs the bootstrap through Linkage.site,
 * and later calls reuse the stored CallSite or rethrow the stored linkage error.
 */
private fun timestampsSite0(
	p0: Long,
	p1: Long,
): Array<ActionTimestamp> {
	var linked = cells[0]
	if (linked == null) {
		linked = try {
			// bootstrapHandle is called inside this try, so a failed bootstrap lookup is also
			// recorded in cell 0 and is not retried here.
			Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timestampsType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(0, null, error)
		}
	}
	try {
		// invokeExact needs the target type to match exactly (long, long) to ActionTimestamp
		// array. Linkage.site has already checked this against timestampsType.
		return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<ActionTimestamp>
	}
	catch (thrown: Throwable) {
		// pass rethrows whatever the target threw without wrapping it, so checked exceptions also
		// reach the caller unchanged.
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * Rethrow call site cached in cell 2. It hands the caught exception and two longs to the linked
 * target and returns the RuntimeException it produces, which the caller then throws.
 */
private fun rethrowSite1(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[2]
	if (linked == null) {
		linked = try {
			Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(2, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * Same as rethrowSite1 but linked independently in cell 3, so a linkage failure here does not
 * affect the other sites.
 */
private fun rethrowSite2(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[3]
	if (linked == null) {
		linked = try {
			Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(3, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite3(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[4]
	if (linked == null) {
		linked = try {
			Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(4, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite4(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[5]
	if (linked == null) {
		linked = try {
			Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(5, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite5(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[6]
	if (linked == null) {
		linked = try {
			Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(6, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite6(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[7]
	if (linked == null) {
		linked = try {
			Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(7, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite7(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[8]
	if (linked == null) {
		linked = try {
			Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(8, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite8(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[9]
	if (linked == null) {
		linked = try {
			Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(9, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite9(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[10]
	if (linked == null) {
		linked = try {
			Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(10, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * Timestamps call site for expectedPrimarySize, cached in cell 11.
 */
private fun timestampsSite10(
	p0: Long,
	p1: Long,
): Array<ActionTimestamp> {
	var linked = cells[11]
	if (linked == null) {
		linked = try {
			Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timestampsType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(11, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<ActionTimestamp>
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite11(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[12]
	if (linked == null) {
		linked = try {
			Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(12, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * Timestamps call site for getAvailableFontsSet, cached in cell 13.
 */
private fun timestampsSite12(
	p0: Long,
	p1: Long,
): Array<ActionTimestamp> {
	var linked = cells[13]
	if (linked == null) {
		linked = try {
			Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", timestampsType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(13, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<ActionTimestamp>
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite13(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[14]
	if (linked == null) {
		linked = try {
			Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(14, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

private fun rethrowSite14(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[15]
	if (linked == null) {
		linked = try {
			Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(15, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * The last rethrow site, which uses cell 16, the highest index in cells.
 */
private fun rethrowSite15(
	p0: Any,
	p1: Long,
	p2: Long,
): RuntimeException {
	var linked = cells[16]
	if (linked == null) {
		linked = try {
			Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rethrowType()), null)
		}
		catch (error: LinkageError) {
			Linkage.keep(16, null, error)
		}
	}
	try {
		return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
	}
	catch (thrown: Throwable) {
		throw Linkage.pass<Throwable>(thrown)
	}
}

/**
 * Seventeen slots: slot 1 holds the bootstrap handle, and slots 0 and 2 through 16 each hold one
 * of the sixteen call sites. A slot is written once and never cleared.
 */
private val cells = AtomicReferenceArray<Linkage>(17)

/**
 * Holds either a resolved value or the LinkageError raised while resolving it. Only one of the two
 * is set by the callers in this file.
 */
private class Linkage(private val value: Any?, private val error: LinkageError?) {

	// Turns a stored failure back into a thrown error on every access.
	fun get(): Any? {
		if (error != null) {
			throw error
		}
		return value
	}

	companion object {
		/**
		 * Publishes a result for a cell and returns the result that actually won.
		 */
		fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
			// compareAndSet succeeds only if the slot is still empty. When two threads race, the
			// first stored Linkage is kept and both threads read it back on the next line.
			cells.compareAndSet(cell, null, Linkage(value, error))
			return cells[cell]!!
		}

		/**
		 * Runs a bootstrap with the Lookup, name and type arguments and checks the result, much as
		 * the JVM does when it links invokedynamic.
		 */
		fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
			try {
				val made = bootstrap.invokeWithArguments(*arguments)
				if (made !is CallSite) {
					throw ClassCastException()
				}
				// arguments[2] is the requested MethodType. A call site whose target has a
				// different type is rejected here, before invokeExact would fail later.
				if (made.target.type() != arguments[2]) {
					throw WrongMethodTypeException()
				}
				return made
			}
			catch (error: Error) {
				throw error
			}
			catch (thrown: Throwable) {
				// Any other Throwable from the bootstrap is wrapped in BootstrapMethodError, so
				// callers only have to catch LinkageError.
				throw BootstrapMethodError(thrown)
			}
		}

		/**
		 * Variant for constant-producing bootstraps. It requires at least two parameters with a
		 * Lookup first, and otherwise throws BootstrapMethodError.
		 */
		fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
					throw BootstrapMethodError()
				}
				// Passing the result through an identity handle of the requested class checks that
				// the value has that type.
				return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
			}
			catch (error: Error) {
				throw error
			}
			catch (thrown: Throwable) {
				throw BootstrapMethodError(thrown)
			}
		}

		/**
		 * Maps a reflective exception to the LinkageError a JVM link step would raise. If the
		 * cause is already a LinkageError, that cause is returned unchanged.
		 */
		fun failure(thrown: ReflectiveOperationException): LinkageError {
			val cause = thrown.cause
			if (cause is LinkageError) {
				return cause
			}
			// The default is IncompatibleClassChangeError. The checks below replace it for the
			// three specific exception types, and at most one of them can match.
			var error = IncompatibleClassChangeError(thrown.message)
			if (thrown is java.lang.IllegalAccessException) {
				error = IllegalAccessError(thrown.message)
			}
			if (thrown is java.lang.NoSuchMethodException) {
				error = NoSuchMethodError(thrown.message)
			}
			if (thrown is java.lang.NoSuchFieldException) {
				error = NoSuchFieldError(thrown.message)
			}
			// Keeps the underlying cause when there is one, and otherwise chains the reflective
			// exception itself.
			error.initCause(thrown.cause ?: thrown)
			return error
		}

		@Suppress("UNCHECKED_CAST")
		fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
			throw (thrown as T)
		}
	}
}

/**
 * Cache for decode. It has the same size as encoded, and an entry stays null until it is first
 * decoded.
 */
private val decoded = arrayOfNulls<String>(2)

/**
 * Builds the encoded table once, on first access. The packed text is a run of chunks, each
 * unmasked character by character and interned into the next free table slot.
 */
private val encoded = run {
	val table = arrayOfNulls<String>(2)
	var count = 0
	val packed = ""
	val length = packed.length
	// The first chunk has an implicit length of 17. Each later chunk is preceded by one character
	// whose code gives its length.
	var chunkLength = '\u0011'
	var offset = -1
	do {
		offset++
		val chunk = packed.substring(offset, offset + chunkLength.code).toCharArray()
		val chunkSize = chunk.size
		var cursor = 0
		var limit = chunkSize
		val chars = chunk
		var seed = 45
		// The loop alternates between state 0, which unmasks one character at cursor, and state 1,
		// which checks whether the chunk is finished.
		var state = if (chunkSize <= 1) 0 else 1
		do {
			if (state == 0) {
				var mask = seed
				var target = chars
				var index = cursor
				do {
					val buffer = target
					val at = index
					val currentMask = mask
					val original = target[index]
					// The salt cycles with period 7 over the character position within the chunk
					// and is xored together with the mask.
					val salt = when (cursor % 7) {
						0 -> 34
						1 -> 6
						2 -> 107
						3 -> 60
						4 -> 59
						5 -> 108
						else -> 123
					}
					buffer[at] = (original.code xor (currentMask xor salt)).toChar()
					cursor++
					if (seed != 0) {
						break
					}
					mask = seed
					target = chars
					index = seed
				} while (true)
				state = 1
				continue
			}
			val bound = limit
			val charsCopy = chars
			val seedCopy = seed
			limit = bound
			// Once cursor reaches the chunk length, the chunk is stored and the reader moves on.
			if (bound <= cursor) {
				table[count++] = String(chars).intern()
				// For example, the first chunk covers characters 0 to 16, so offset becomes 17 and
				// the next length is read from there. The outer offset++ then starts the next
				// chunk at 18.
				offset += chunkLength.code
				if (offset < length) {
					chunkLength = packed[offset]
					break
				}
				// Stops when the text is used up. requireNoNulls throws if fewer chunks than table
				// slots were read.
				return@run table.requireNoNulls()
			}
			state = 0
		} while (true)
	} while (true)
	@Suppress("UNREACHABLE_CODE") table.requireNoNulls()
}

/**
 * Collects the family names of all fonts reported by FontInfo. The result is a HashSet so that
 * each membership test in fromModelFilteringOutUnsupported takes constant time.
 */
fun getAvailableFontsSet(
	
): HashSet<String> {
	timestampsSite12(3238116811743586415L, 69823625834451L)
	// mapNotNull drops entries whose font or family is null, so those entries never count as
	// supported.
	return FontInfo.getAll(false).mapNotNull { info ->
		try {
			val font = try {
				info.font
			}
			catch (problem: RuntimeException) {
				// A RuntimeException thrown here is caught again by the outer handler, so it goes
				// through rethrowSite14 and then rethrowSite15.
				throw rethrowSite14(problem, 3053551148170156000L, 69823625834451L)
			}
			font?.family
		}
		catch (problem: RuntimeException) {
			throw rethrowSite15(problem, 3053551148170156000L, 69823625834451L)
		}
	}.toHashSet()
}

/**
 * Size to use for the primary family: the entry in fonts2Sizes whose family equals the first real
 * family. For example, real families A and B with sizes B=12 and A=14 give 14.
 */
private fun FontPreferencesModel.expectedPrimarySize(): Float {
	timestampsSite10(3847031114815336956L, 74758388004416L)
	val realPrimaryFontFamily = realFontFamilies.firstOrNull()
	// Reads the unfiltered model lists, so the match can be a family that is not installed.
	val primaryFamily2Size = fonts2Sizes.firstOrNull { it.fontFamily == realPrimaryFontFamily }
	try {
		if (primaryFamily2Size != null) {
			return primaryFamily2Size.size
		}
	}
	catch (problem: RuntimeException) {
		throw rethrowSite11(problem, 3743363101553593971L, 74758388004416L)
	}
	// Used when no entry matches, for example when the primary family has no size listed.
	return FontPreferences.DEFAULT_FONT_SIZE.toFloat()
}

/**
 * Builds a FontPreferencesImpl from the model. Each family list and the size list keep only
 * installed families, and each becomes a single default entry if nothing is left.
 */
fun FontPreferencesModel.fromModelFilteringOutUnsupported(
	
): FontPreferences {
	timestampsSite0(6431758495731621341L, 26194845588065L)
	// The set is built once per call and shared by the three filters below.
	val supportedFontsSet = getAvailableFontsSet()
	
	// On the right-hand side, effectiveFontFamilies still refers to the model property, because
	// the local with the same name is not yet in scope. The order of the surviving entries is
	// kept.
	val effectiveFontFamilies = effectiveFontFamilies.filter { invitersChoiceFontFamily: String ->
		try {
			invitersChoiceFontFamily in supportedFontsSet
		}
		catch (problem: RuntimeException) {
			try {
				throw rethrowSite1(problem, 6904665586097611346L, 26194845588065L)
			}
			catch (rethrown: RuntimeException) {
				throw rethrowSite2(rethrown, 6904665586097611346L, 26194845588065L)
			}
		}
	}.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
	// Real families are filtered on their own, so they can fall back to the default even when
	// effective families have survivors.
	val realFontFamilies = realFontFamilies.filter { invitersChoiceFontFamily: String ->
		try {
			invitersChoiceFontFamily in supportedFontsSet
		}
		catch (problem: RuntimeException) {
			try {
				throw rethrowSite3(problem, 6904665586097611346L, 26194845588065L)
			}
			catch (rethrown: RuntimeException) {
				throw rethrowSite4(rethrown, 6904665586097611346L, 26194845588065L)
			}
		}
	}.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
	// Sizes are kept only for installed families.
	val actualFamily2Sizes = fonts2Sizes.filter {
		try {
			it.fontFamily in supportedFontsSet
		}
		catch (problem: RuntimeException) {
			try {
				throw rethrowSite5(problem, 6904665586097611346L, 26194845588065L)
			}
			catch (rethrown: RuntimeException) {
				throw rethrowSite6(rethrown, 6904665586097611346L, 26194845588065L)
			}
		}
	}.let { supportedFamily2Sizes ->
		val empty = try {
			supportedFamily2Sizes.isEmpty()
		}
		catch (problem: RuntimeException) {
			throw rethrowSite7(problem, 6904665586097611346L, 26194845588065L)
		}
		// expectedPrimarySize is called on the model, not on the filtered lists. For example, an
		// uninstalled primary family X with size 15 gives one entry of the default family at size
		// 15.
		if (empty) {
			listOf(
				// none of the sizes refers to a supported family, so the default family gets the expected primary size
				FontFamily2Size(FontPreferences.DEFAULT_FONT_NAME, expectedPrimarySize()),
			)
		}
		else {
			supportedFamily2Sizes
		}
	}
	
	// Families are applied first, then every remaining size. A family that appears more than once
	// gets the size of its last entry, assuming the setter overwrites.
	return FontPreferencesImpl().apply {
		setEffectiveFontFamilies(effectiveFontFamilies)
		setRealFontFamilies(realFontFamilies)
		actualFamily2Sizes.forEach {
			try {
				setFontSize(it.fontFamily, it.size)
			}
			catch (problem: RuntimeException) {
				throw rethrowSite8(problem, 6904665586097611346L, 26194845588065L)
			}
		}
		// Bold and regular subfamilies are set only when the model has a non-null value. Ligatures
		// and line spacing are copied without filtering.
		try {
			this@fromModelFilteringOutUnsupported.boldSubFamily
		}
		catch (problem: RuntimeException) {
			throw rethrowSite9(problem, 6904665586097611346L, 26194845588065L)
		}?.let { setBoldSubFamily(it) }
		// Unlike boldSubFamily just above, this read is not wrapped in a rethrow handler.
		this@fromModelFilteringOutUnsupported.regularSubFamily?.let { setRegularSubFamily(it) }
		setUseLigatures(this@fromModelFilteringOutUnsupported.useLigatures)
		setLineSpacing(this@fromModelFilteringOutUnsupported.lineSpacing)
	}
}
