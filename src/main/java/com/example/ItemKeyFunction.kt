package com.example

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class ItemKeyFunction<T>(
    val key: Function1<T, Any>,
    val items: List<T>
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        // Keys follow the item, not its position; an out-of-range index throws.
        return key.invoke(items[index])
    }
}
