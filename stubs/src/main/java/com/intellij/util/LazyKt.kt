// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("LazyKt")
package com.intellij.util

/**
 * A lazy value that may be computed by several threads at once, the first result being kept.
 */
fun <T> lazyPub(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.PUBLICATION, initializer)
