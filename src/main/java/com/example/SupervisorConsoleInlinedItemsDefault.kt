package com.example

/** Default item key for the console list: no key. */
object SupervisorConsoleInlinedItemsDefault : Function1<Any?, Nothing?> {
            override fun invoke(item: Any?): Nothing? = null
        }
