// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("PromiseKt")
package org.jetbrains.concurrency

fun <T> resolvedPromise(result: T): Promise<T> = Promises.resolvedPromise(result)
