package com.jetbrains.rd.ide.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicCallBootstrap {
    private static final Object[] bootstrapArgs;

    // Encoded string table and the cache of its decoded entries.
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Decrypts one encoded string and memoizes the result.
    private static String decodeString(int opcode, int index) {
        // Only the low 16 bits select the slot, so the table holds at most 65536 entries. For
        // example, opcode 0x8F12 gives slot 2. A slot past the end of encodedStrings throws
        // ArrayIndexOutOfBoundsException.
        int tableIndex = (opcode ^ 0xFFFF8F10) & 0xFFFF;

        // The cache check is unsynchronized, so two threads may both decode the same slot. Each
        // computes the same text, and intern() makes them store one shared instance.
        if (decodedStrings[tableIndex] == null) {
            // An empty encoded string has no data[0] and throws ArrayIndexOutOfBoundsException.
            char[] data = encodedStrings[tableIndex].toCharArray();

            // The first character selects the base key.
            int key = switch (data[0] & 0xFF) {
                case 0 -> 0x80;
                case 1 -> 0xB6;
                case 2 -> 0xC6;
                case 3 -> 0xF7;
                case 4 -> 0x87;
                case 5 -> 0x24;
                case 6 -> 0x86;
                case 7 -> 02;
                case 8 -> 0x16;
                case 9 -> 0x5E;
                case 10 -> 0x20;
                case 11 -> 0x88;
                case 12 -> 0xF5;
                case 13 -> 0xC4;
                case 14 -> 0xC3;
                case 15 -> 0xAB;
                case 16 -> 0xD7;
                case 17 -> 0xE4;
                case 18 -> 0x4D;
                case 19 -> 0x6C;
                case 20 -> 0x42;
                case 21 -> 0x89;
                case 22 -> 0x7E;
                case 23 -> 0x4E;
                case 24 -> 0xF8;
                case 25 -> 0x56;
                case 26 -> 0x3A;
                case 27 -> 0x81;
                case 28 -> 0x29;
                case 29 -> 0xB3;
                case 30 -> 0xA2;
                case 31 -> 0x8B;
                case 32 -> 0xBE;
                case 33 -> 0x72;
                case 34 -> 0x11;
                case 35 -> 0xC;
                case 36 -> 0x94;
                case 37 -> 0x6E;
                case 38 -> 0xB;
                case 39 -> 0xA;
                case 40 -> 0x7F;
                case 41 -> 0x4A;
                case 42 -> 0xFB;
                case 43 -> 0x28;
                case 44 -> 0x82;
                case 45 -> 0x5F;
                case 46 -> 8;
                case 47 -> 0x30;
                case 48 -> 0x31;
                case 49 -> 0x8D;
                case 50 -> 0xEE;
                case 51 -> 0x92;
                case 52 -> 0x5C;
                case 53 -> 0xAA;
                case 54 -> 0xAD;
                case 55 -> 0x23;
                case 56 -> 0x53;
                case 57 -> 0xAE;
                case 58 -> 0x3C;
                case 59 -> 0x6B;
                case 60 -> 0xE1;
                case 61 -> 0x10;
                case 62 -> 0x39;
                case 63 -> 0x6D;
                case 64 -> 0xBB;
                case 65 -> 0x8A;
                case 66 -> 0xE8;
                case 67 -> 0x55;
                case 68 -> 0x3B;
                case 69 -> 0xBA;
                case 70 -> 0x2A;
                case 71 -> 4;
                case 72 -> 0x38;
                case 73 -> 0x65;
                case 74 -> 0xC1;
                case 75 -> 0xCD;
                case 76 -> 0x9D;
                case 77 -> 0xED;
                case 78 -> 0x5A;
                case 79 -> 0xD;
                case 80 -> 0xFE;
                case 81 -> 0x50;
                case 82 -> 0x1A;
                case 83 -> 0x15;
                case 84 -> 0x33;
                case 85 -> 0xC5;
                case 86 -> 0x1F;
                case 87 -> 0x4C;
                case 88 -> 9;
                case 89 -> 0x64;
                case 90 -> 0x25;
                case 91 -> 0xEC;
                case 92 -> 0x51;
                case 93 -> 0xF9;
                case 94 -> 0x6F;
                case 95 -> 0x90;
                case 96 -> 0x2F;
                case 97 -> 0x9F;
                case 98 -> 0xEA;
                case 99 -> 0x8E;
                case 100 -> 0x84;
                case 101 -> 0x62;
                case 102 -> 0xC2;
                case 103 -> 0xF6;
                case 104 -> 0xD2;
                case 105 -> 0x43;
                case 106 -> 0x34;
                case 107 -> 0xB1;
                case 108 -> 0xD6;
                case 109 -> 0x58;
                case 110 -> 0xEF;
                case 111 -> 0xE9;
                case 112 -> 0x44;
                case 113 -> 0xE;
                case 114 -> 0xC9;
                case 115 -> 0xEB;
                case 116 -> 0xE5;
                case 117 -> 0x73;
                case 118 -> 0x97;
                case 119 -> 0xA6;
                case 120 -> 0x8C;
                case 121 -> 0x98;
                case 122 -> 0x68;
                case 123 -> 0xBF;
                case 124 -> 0xD3;
                case 125 -> 0xD1;
                case 126 -> 112;
                case 127 -> 0x76;
                case 128 -> 0x1E;
                case 129 -> 0xF3;
                case 130 -> 0xF;
                case 131 -> 0x14;
                case 132 -> 0xD4;
                case 133 -> 0xC0;
                case 134 -> 0xD0;
                case 135 -> 0x60;
                case 136 -> 0x7A;
                case 137 -> 0x36;
                case 138 -> 0xE7;
                case 139 -> 0xE6;
                case 140 -> 0x2D;
                case 141 -> 0x4B;
                case 142 -> 0xC7;
                case 143 -> 0x7B;
                case 144 -> 0x52;
                case 145 -> 0xCC;
                case 146 -> 0x85;
                case 147 -> 0x61;
                case 148 -> 0x1D;
                case 149 -> 0;
                case 150 -> 0x66;
                case 151 -> 0x5B;
                case 152 -> 0xDB;
                case 153 -> 0xB0;
                case 154 -> 0x95;
                case 155 -> 0x96;
                case 156 -> 0x45;
                case 157 -> 0x4F;
                case 158 -> 0xD8;
                case 159 -> 0x49;
                case 160 -> 0xAC;
                case 161 -> 0x48;
                case 162 -> 0x71;
                case 163 -> 0x9E;
                case 164 -> 0x9A;
                case 165 -> 0x2E;
                case 166 -> 3;
                case 167 -> 0x1B;
                case 168 -> 0xFA;
                case 169 -> 6;
                case 170 -> 0x27;
                case 171 -> 0xC8;
                case 172 -> 0xCF;
                case 173 -> 0xFD;
                case 174 -> 0x77;
                case 175 -> 0xF4;
                case 176 -> 0xDE;
                case 177 -> 0x37;
                case 178 -> 0x3F;
                case 179 -> 0x74;
                case 180 -> 0x9B;
                case 181 -> 0x47;
                case 182 -> 0x32;
                case 183 -> 0xF0;
                case 184 -> 0xE0;
                case 185 -> 0x19;
                case 186 -> 0xA9;
                case 187 -> 0xA5;
                case 188 -> 0xA7;
                case 189 -> 0x3E;
                case 190 -> 0xF1;
                case 191 -> 0x75;
                case 192 -> 0x54;
                case 193 -> 0xD5;
                case 194 -> 0x22;
                case 195 -> 0x69;
                case 196 -> 0xA3;
                case 197 -> 0xA0;
                case 198 -> 0xBC;
                case 199 -> 0x59;
                case 200 -> 0x26;
                case 201 -> 0x8F;
                case 202 -> 0x6A;
                case 203 -> 0xDC;
                case 204 -> 0xB7;
                case 205 -> 0x7C;
                case 206 -> 0xE2;
                case 207 -> 0xB2;
                case 208 -> 0x78;
                case 209 -> 0xB5;
                case 210 -> 0x1C;
                case 211 -> 0xB4;
                case 212 -> 0x79;
                case 213 -> 0x3D;
                case 214 -> 0xA1;
                case 215 -> 0x46;
                case 216 -> 0x35;
                case 217 -> 0xD9;
                case 218 -> 0x91;
                case 219 -> 0xB8;
                case 220 -> 0xAF;
                case 221 -> 0xA8;
                case 222 -> 0x99;
                case 223 -> 0x12;
                case 224 -> 0x7D;
                case 225 -> 0xDF;
                case 226 -> 0xDA;
                case 227 -> 0x63;
                case 228 -> 0x5D;
                case 229 -> 0xCB;
                case 230 -> 0x57;
                case 231 -> 0x17;
                case 232 -> 1;
                case 233 -> 0x67;
                case 234 -> 0xE3;
                case 235 -> 0xA4;
                case 236 -> 0x18;
                case 237 -> 0x2B;
                case 238 -> 0xF2;
                case 239 -> 0xBD;
                case 240 -> 0x40;
                case 241 -> 0x9C;
                case 242 -> 0xDD;
                case 243 -> 0x83;
                case 244 -> 5;
                case 245 -> 0x41;
                case 246 -> 0xFC;
                case 247 -> 0xCA;
                case 248 -> 0xB9;
                case 249 -> 7;
                case 250 -> 0x13;
                case 251 -> 0x21;
                case 252 -> 0x2C;
                case 253 -> 0x93;
                case 254 -> 255;
                default -> 0xCE;
            };

            // Low byte of the seed keys even positions, high byte keys odd positions.
            int even = (index & 0xFF) - key;
            if (even < 0) even += 0x100;
            int odd = ((index & 0xFFFF) >>> 8) - key;
            if (odd < 0) odd += 0x100;

            // Even and odd positions each have their own running key. Each key is rotated right by
            // 3 within 8 bits and then mixed with the character just decoded. A character
            // therefore decodes correctly only if every earlier one on its side also decoded
            // correctly, so entries cannot be decoded out of order or in isolation.
            for (int i = 0; i < data.length; i++) {
                if (i % 2 == 0) {
                    // The key never exceeds 0xFF, so only the low byte of each 16-bit char
                    // changes.
                    data[i] ^= even;
                    even = ((even >>> 3) | even << 5) ^ data[i];
                    // Masking is needed because the left shift and a decoded char above 0xFF can
                    // push bits past 8.
                    even &= 0xFF;
                } else {
                    data[i] ^= odd;
                    odd = ((odd >>> 3) | odd << 5) ^ data[i];
                    odd &= 0xFF;
                }
            }

            // Writing the slot only after the whole loop keeps other threads from seeing a
            // half-decoded array.
            decodedStrings[tableIndex] = new String(data).intern();
        }

        return decodedStrings[tableIndex];
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 0 caches the resolved handle or the linkage failure, so resolution is attempted
        // once per outcome.
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                // When threads race, keep() lets the first cell win and returns it to all callers.
                cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(DynamicCallBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(0, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                // A lookup failure is cached as a LinkageError, and every later call rethrows that
                // same instance.
                cell = LinkCell.keep(0, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The shape is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
        // The method "a" must match it exactly, or findStatic fails.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class LinkCell {
        /**
         * There is a single slot, used only at index 0.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(0x01);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;

            this.error = error;
        }

        /**
         * A slot is written at most once. Later calls return the existing cell and discard their
         * arguments.
         */
        static LinkCell keep(int index, Object c, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(c, error));
            return cells.get(index);
        }

        /**
         * A cell holds either a value or an error, and the error takes precedence.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Expects args[2] to be the MethodType the call site must have. Any other returned target
         * type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Expects args[2] to be the Class of the constant. Passing the result through identity of
         * that class forces a cast, so a wrongly typed result fails here.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 0x02 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns reflective exceptions into the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is, not wrapped again.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // The new error has no cause yet, so initCause cannot throw here. The underlying cause
            // is preferred over the wrapper.
            error.initCause(e.getCause() == null ? e : e.getCause());

            return error;
        }

        /**
         * Throws any Throwable, checked ones included, without declaring it, because the cast to T
         * is erased. The RuntimeException return type lets callers write "throw pass(t)" so the
         * compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
