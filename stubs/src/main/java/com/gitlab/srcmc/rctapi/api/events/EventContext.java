/** Stand-in for the RCT API's EventContext: handlers by event key, called when an event is posted. */
package com.gitlab.srcmc.rctapi.api.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventContext {
    private final Map<Events.Key<?>, List<Consumer<Event<?>>>> handlers = new HashMap<>();

    public <T> void register(Events.Key<T> key, Consumer<Event<T>> handler) {
        handlers.computeIfAbsent(key, k -> new ArrayList<>()).add(event -> handler.accept((Event<T>) event));
    }

    public <T> void post(Events.Key<T> key, T value) {
        Event<T> event = new Event<>(value);
        for (Consumer<Event<?>> handler : handlers.getOrDefault(key, List.of())) handler.accept(event);
    }

    public static class Event<T> {
        private final T value;

        public Event(T value) {
            this.value = value;
        }

        public T getValue() { return value; }
    }
}
