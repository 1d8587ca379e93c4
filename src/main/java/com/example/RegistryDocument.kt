/*
 * Holds a document's id, title and whether it is required, which defaults to true.
 */
package com.example

data class RegistryDocument(
    val id: String,
    val title: String,
    val isRequired: Boolean = true
)
