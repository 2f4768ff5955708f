/*
 * Wraps one String so it compares, hashes and prints like that string, null included.
 */
package com.pridalor.nm.model;

import java.io.Serializable;

/**
 * Serializable String wrapper, used as key and value of HashMaps put in Bundles.
 */
public class StringSerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    public String str;

    public StringSerializable(String str) {
        this.str = str;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof StringSerializable))
            return false;
        String otherStr = ((StringSerializable) other).str;
        // Two wrappers of null are equal, and hashCode gives 0 for them, so they still match as
        // HashMap keys; toString then returns null.
        return str == null ? otherStr == null : str.equals(otherStr);
    }

    @Override
    public int hashCode() {
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public String toString() {
        return str;
    }
}
