/** Stand-in for Cobblemon's IllegalActionChoiceException: a battle action that isn't allowed. */
package com.cobblemon.mod.common.exception;

public class IllegalActionChoiceException extends RuntimeException {
    public IllegalActionChoiceException(String message) {
        super(message);
    }
}
