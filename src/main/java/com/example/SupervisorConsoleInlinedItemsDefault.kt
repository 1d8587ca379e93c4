package com.example

/** Default content type for the console list: every item maps to null. */
object SupervisorConsoleInlinedItemsDefault : (Any?) -> Nothing? {
            override fun invoke(item: Any?): Nothing? = null
        }
