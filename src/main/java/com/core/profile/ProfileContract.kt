/*
 * Declares the two-way contract for the profile editing screen. ViewActions is what the view calls
 * on its presenter when input changes, a photo is picked or a save is requested. View is what the
 * presenter calls back to show the logged user, verification flags, save-button state, field
 * validation results and save outcomes. Most field validators on View come in two forms: an Int
 * type code from local checks, and a nullable message string taken from the server's validation
 * reply.
 */
package com.core.profile

import android.net.Uri

import com.core.base.database.models.LoggedUser
import com.core.base.utils.auth.BaseAuthView

import java.io.File

class ProfileContract
{
    interface View : BaseAuthView
    {
        fun showUserInfo(loggedUser : LoggedUser, clearImageCache : Boolean)
        fun updatePhoneVerifiedStatus(isVerified: Boolean)
        fun updateEmailVerifiedStatus(isVerified: Boolean)
        fun showPhotoSelection()
        fun showPhoto(photoUri: Uri)
        // show controls whether the button appears, and savingProfileInfo marks a save still in
        // progress, so the view can reflect both states at once.
        fun showSaveButton(show : Boolean, savingProfileInfo : Boolean)
        fun validateName(type : Int)
        fun validateUsername(type : Int)
        fun validateBirthday(type : Int)
        fun validateEmail(type : Int)
        fun validatePhone(type : Int)
        fun validatePhoto(errorMessage : String?)
        fun validateName(errorMessage : String?)
        fun validateUsername(errorMessage : String?)
        fun validateBirthday(errorMessage : String?)
        fun validateEmail(errorMessage : String?)
        fun validatePhone(errorMessage : String?)
        fun afterProfileInfoSaved(success : Boolean)
        fun afterUsernameSaved(success : Boolean)
    }

    interface ViewActions
    {
        fun resetChangedDataStatus()
        fun changeData(inputName : String, inputValue : String)
        fun showUserData(clearImageCache : Boolean)
        fun openPhotoSelection()
        fun setPhoto(photoUri: Uri)
        fun saveProfileInfo(inputValues: HashMap<String, String?>, photo : File?)
        fun isDataValid(inputValues: HashMap<String, String?>) : Boolean
        fun saveUsername(userName: String?)

        fun validateName(name: String?) : Boolean
        fun validateUsername(userName: String?) : Boolean
        fun validateBirthday(birthday: String?) : Boolean
        fun validateEmail(email: String?) : Boolean
        fun validatePhone(phone : String?) : Boolean
    }
}
