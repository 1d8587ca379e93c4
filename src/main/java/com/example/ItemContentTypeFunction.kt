package com.example

import kotlin.jvm.internal.Lambda

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction<T>(
    val contentType: Function1<T, Any?>,
    val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException rather than returning null.
        return contentType.invoke(items[index])
    }
}
