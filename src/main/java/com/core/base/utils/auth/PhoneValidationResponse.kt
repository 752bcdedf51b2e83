/*
 * Phone validation result that adds an account-setup flag and a user data map to the base
 * response.
 */
package com.core.base.utils.auth

import com.core.base.utils.api.ApiBaseResponse

class PhoneValidationResponse(val setupAccount: Boolean,
                              val userData: HashMap<String, String>, success: Boolean,
                              message: String)
    : ApiBaseResponse(success, message)
