package com.example

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException rather than returning null.
        return contentType(items[index])
    }
}
