/*
 * Forwards the given clock-out payload unchanged to NetworkService.post and returns its result.
 */
package com.example

import org.json.JSONObject

suspend fun clockOutResult(payload: JSONObject): JSONObject? {
    return NetworkService.post(payload)
}
