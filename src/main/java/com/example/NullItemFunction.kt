package com.example

// Default content type for list items: every item maps to null.
object NullItemFunction : (Any?) -> Any? {

    /**
     * One shared null type lets every item reuse the same composition.
     */
    override fun invoke(it: Any?): Nothing? = null
}
