/*
 * Declares the contract for the first-run profile setup screen: the view shows loading, per-field
 * validation messages and login results, and the presenter processes the user, prefills from
 * Facebook account data and saves name, username and photo.
 */
package com.core.profile

import com.core.base.utils.BaseView
import com.core.base.utils.LoginView

import java.io.File

class ProfileSetupContract
{
    interface View : BaseView, LoginView
    {
        fun closeProfileSetup()
        fun logoutFromFacebook()
        fun showLoading()
        fun hideLoading()
        fun nameValidation(validation : String?)
        fun usernameValidation(validation : String?)
        fun photoValidation(validation : String?)
    }

    interface ViewActions
    {
        fun userProcess()
        fun fillFromFacebook(token : String, userId: String, expire: String, email : String, name : String, photoUrl : String, birthday:String, gender:String)
        fun saveProfile(name: String, username : String?, photo : File?)
    }
}
