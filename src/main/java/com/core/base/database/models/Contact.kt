/*
 * A contact's name and phone number, with an optional linked User and a selection flag.
 */
package com.core.base.database.models

data class Contact(
    val name: String,
    val phoneNumber: String,
    var user: User? = null,
    var selected: Boolean = false
)
