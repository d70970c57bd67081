/*
 * Turns a packed long and a mask into a table slot and six XOR keys, then rebuilds the stored
 * string at that slot. The result goes into a parallel cache, so each slot is worked out once.
 * Both static arrays share the same index: encodedStrings holds the inputs and decodedStrings the
 * results, which decodeString fills lazily.
 */
package com.jetbrains.rd.ide.model;

public class StringCache {
    private static final Object[] encodedStrings;
    private static final String[] decodedStrings;

    // The string tables ship empty.
    static {
        encodedStrings = new Object[0];
        decodedStrings = new String[0];
    }

    // Decodes the string at the slot packed into the two arguments, caches it and returns the slot.
    static int decodeString(long packed, long mask) {
        // The mask is XORed in twice, as itself and shifted up 48 bits, so a mask below 65536
        // changes only bits 0 to 15 and 48 to 63.
        long bits = packed ^ (mask << 48 | mask);
        // The unsigned shift keeps the top 18 bits, so slot always falls in 0 to 262143.
        int slot = (int)(bits >>> 46);
        // A cached result returns at once, so a repeat call costs one array read.
        if (decodedStrings[slot] != null) return slot;
        Object stringObject = encodedStrings[slot];
        int index = 0;
        // An entry that is not a String stays uncached, but its slot is still returned.
        if (!(stringObject instanceof String)) return slot;
        // Bits 42 to 47 choose the base, so this field shares bits 46 and 47 with the slot.
        int keyOffset = (int)(bits >>> 42 & 63L);
        // Every case, including default for 63, yields a base between 0 and 63.
        switch (keyOffset) {
            case 0: keyOffset = 62; break;
            case 1: keyOffset = 0; break;
            case 2: keyOffset = 48; break;
            case 3: keyOffset = 50; break;
            case 4: keyOffset = 14; break;
            case 5: keyOffset = 23; break;
            case 6: keyOffset = 8; break;
            case 7: keyOffset = 38; break;
            case 8: keyOffset = 24; break;
            case 9: keyOffset = 57; break;
            case 10: keyOffset = 9; break;
            case 11: keyOffset = 12; break;
            case 12: keyOffset = 18; break;
            case 13: keyOffset = 37; break;
            case 14: keyOffset = 51; break;
            case 15: keyOffset = 7; break;
            case 16: keyOffset = 58; break;
            case 17: keyOffset = 44; break;
            case 18: keyOffset = 32; break;
            case 19: keyOffset = 6; break;
            case 20: keyOffset = 1; break;
            case 21: keyOffset = 11; break;
            case 22: keyOffset = 20; break;
            case 23: keyOffset = 46; break;
            case 24: keyOffset = 56; break;
            case 25: keyOffset = 39; break;
            case 26: keyOffset = 53; break;
            case 27: keyOffset = 13; break;
            case 28: keyOffset = 61; break;
            case 29: keyOffset = 26; break;
            case 30: keyOffset = 29; break;
            case 31: keyOffset = 25; break;
            case 32: keyOffset = 10; break;
            case 33: keyOffset = 55; break;
            case 34: keyOffset = 2; break;
            case 35: keyOffset = 54; break;
            case 36: keyOffset = 21; break;
            case 37: keyOffset = 63; break;
            case 38: keyOffset = 47; break;
            case 39: keyOffset = 30; break;
            case 40: keyOffset = 31; break;
            case 41: keyOffset = 17; break;
            case 42: keyOffset = 40; break;
            case 43: keyOffset = 45; break;
            case 44: keyOffset = 27; break;
            case 45: keyOffset = 34; break;
            case 46: keyOffset = 19; break;
            case 47: keyOffset = 5; break;
            case 48: keyOffset = 22; break;
            case 49: keyOffset = 43; break;
            case 50: keyOffset = 33; break;
            case 51: keyOffset = 60; break;
            case 52: keyOffset = 28; break;
            case 53: keyOffset = 3; break;
            case 54: keyOffset = 35; break;
            case 55: keyOffset = 16; break;
            case 56: keyOffset = 41; break;
            case 57: keyOffset = 52; break;
            case 58: keyOffset = 42; break;
            case 59: keyOffset = 49; break;
            case 60: keyOffset = 36; break;
            case 61: keyOffset = 4; break;
            case 62: keyOffset = 59; break;
            default: keyOffset = 15; break;
        }
        int base = keyOffset;
        int[] keys = new int[6];
        for (index = 0; index < keys.length; index++) {
            // Key i reads the seven bits starting at bit 35 - 7i, so keys[0] uses bits 35 to 41
            // and keys[5] uses bits 0 to 6. The base is then subtracted modulo 128, so a field of
            // 10 with base 62 gives -52, which becomes 76.
            int key = (int)(bits >>> 7 * (5 - index) & 127L) - base;
            if (key < 0) key += 128;
            keys[index] = key;
        }
        char[] data = ((String) stringObject).toCharArray();
        for (index = 0; index < data.length; index++) {
            int key = keys[index % keys.length];
            // A zero key ends decoding and leaves the later chars as stored, so a zero first key
            // copies the string unchanged.
            if (key == 0) break;
            // Keys repeat every six chars, so char 7 uses keys[1].
            data[index] = (char)(data[index] ^ key);
        }
        // The cache is written only after the whole pass finishes.
        decodedStrings[slot] = new String(data);
        return slot;
    }
}
