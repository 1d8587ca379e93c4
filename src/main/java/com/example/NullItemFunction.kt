package com.example

import kotlin.jvm.internal.Lambda

// Default content type for list items: every item maps to null.
object NullItemFunction : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * One shared null type lets every item reuse the same composition.
     */
    override fun invoke(it: Any?): Nothing? = null
}
