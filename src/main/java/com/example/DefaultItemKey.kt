/*
 * A key function that maps every item, null included, to null.
 */
package com.example

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
