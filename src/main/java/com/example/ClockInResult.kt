package com.example

import org.json.JSONObject

/**
 * A null payload throws here before any request is made.
 */
suspend fun clockInResult(payload: JSONObject?): JSONObject? {
    return NetworkService.post(payload!!)
}
