/*
 * True for every argument not equal to trueV, whatever its form.
 */
package com.valtano.transform.runtime.xqpull;

final class not_fnc extends Function {
    String internal(String[] args) {
        return boolValue(!args[0].equals(trueV));
    }
}
