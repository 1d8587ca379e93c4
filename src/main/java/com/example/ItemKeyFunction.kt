package com.example

// Maps a list index to the key of the item at that index.
class ItemKeyFunction<T>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // Keys follow the item, not its position; an out-of-range index throws.
        return key(items[index])
    }
}
