/** Stand-in for Cobblemon's DispatchResult: whether the battle may go on to its next dispatch. */
package com.cobblemon.mod.common.battles.dispatch;

public interface DispatchResult {
    boolean canProceed();
}
