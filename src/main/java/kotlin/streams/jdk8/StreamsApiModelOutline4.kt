/*
 * Two thin helpers: a per-class ClassValue lookup and an uncompleted CompletableFuture.
 */
package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture

fun getCachedValue(cache: ClassValue<*>, clazz: Class<*>): Any? {
    // ClassValue computes the value on first request per class, then returns the cached one.
    return cache.get(clazz)
}

fun createCompletableFuture(): CompletableFuture<*> {
    // The future stays pending until a caller completes it.
    return CompletableFuture<Any?>()
}
