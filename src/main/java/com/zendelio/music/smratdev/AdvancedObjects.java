package com.zendelio.music.smratdev;

/**
 * Object comparisons that accept nulls.
 */
final class AdvancedObjects {
    private AdvancedObjects() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
