/*
 * Turns an item key function into an index-based one: it returns the key of items[index].
 */
package com.example

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
                (Int) -> Any? {
                        /**
                         * An index outside items throws rather than returning null.
                         */
                        override fun invoke(index: Int): Any? = key(items[index])
                }
