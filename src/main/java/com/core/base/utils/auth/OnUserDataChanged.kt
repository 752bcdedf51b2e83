/*
 * Callback that receives changed user profile fields; every parameter, including both verification
 * flags, is nullable.
 */
package com.core.base.utils.auth

interface OnUserDataChanged {
    fun updateUser(email: String?, name: String?, photoUrl: String?,
                   birthday: String?, gender: String?, userName: String?,
                   phone: String?, verifiedPhone: Boolean?,
                   verifiedEmail: Boolean?)

}
