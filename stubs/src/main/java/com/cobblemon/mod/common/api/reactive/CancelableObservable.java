/** Stand-in for Cobblemon's CancelableObservable: posts cancelable events and reports whether they were canceled. */
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.events.Cancelable;

public class CancelableObservable<T extends Cancelable> extends EventObservable<T> {
}
