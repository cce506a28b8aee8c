package com.gamesparks.sdk;

/**
 * Stand-in for the GameSparks SDK's GSEventConsumer; not the vendor's code.
 */
public interface GSEventConsumer<T> {
    void onEvent(T event);
}
