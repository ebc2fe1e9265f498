/*
 * A shared no-argument function object whose invocation always returns null.
 */
package com.zalvavan.iptv.data

private object NullSupplier : () -> String? {
    override fun invoke(): Nothing? = null
}
