/** Stand-in for Cobblemon's EventObservable: handlers subscribed by priority, called when an event is posted. */
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> {
    private record Handler<T>(Priority priority, Function1<? super T, Unit> handler) {
    }

    private final List<Handler<T>> handlers = new ArrayList<>();

    public Function1<? super T, Unit> subscribe(Priority priority, Function1<? super T, Unit> handler) {
        handlers.add(new Handler<>(priority, handler));
        handlers.sort(Comparator.comparing(Handler::priority));
        return handler;
    }

    @SafeVarargs
    public final void post(T... events) {
        for (T event : events) for (Handler<T> h : List.copyOf(handlers)) h.handler().invoke(event);
    }

    @SafeVarargs
    public final void emit(T... events) {
        post(events);
    }
}
