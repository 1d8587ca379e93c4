/*
 * Forwards the given clock-in payload unchanged to NetworkService.post and returns its result.
 */
package com.example

import org.json.JSONObject

suspend fun clockInResult(payload: JSONObject): JSONObject? {
    return NetworkService.post(payload)
}
