package com.calvodex.apminsight.agent.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates trace identifiers.
 */
public final class UUIDGenerator {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UUIDGenerator() {
    }

    /**
     * A W3C trace-context span id: 16 lowercase hex characters (8 random bytes), never all zero.
     */
    public static String generateSpanID() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long id;
        do {
            id = random.nextLong();
        } while (id == 0L);
        char[] out = new char[16];
        for (int i = 15; i >= 0; i--) {
            out[i] = HEX[(int) (id & 0xF)];
            id >>>= 4;
        }
        return new String(out);
    }
}
