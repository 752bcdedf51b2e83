/*
 * Pairs a User with a status date kept as a string.
 */
package com.core.base.database.models

data class UserMessageStatus (
    val statDate: String,
    val user: User
)
