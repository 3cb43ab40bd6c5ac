/*
 * Compares the two arguments as strings, not numbers, returning boolValue.
 */
package com.valtano.transform.runtime.xqpull;

final class eq_fnc extends Function {
    String internal(String[] args) {
        return boolValue(args[0].equals(args[1]));
    }
}
