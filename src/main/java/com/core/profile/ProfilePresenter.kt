/*
 * Drives the profile editing screen as one shared presenter that listens on the event bus for user
 * updates. As the view reports edits, it records which fields differ from the logged user and
 * shows the save button while any differ. Before saving, it runs local validators that push a type
 * code to the view. It then sends the data through ProfileSyncDataProvider and turns the reply's
 * "status" into view calls, mapping server validation messages to their fields. The
 * savingProfileInfo flag blocks a second profile save until the pending one's callback or the
 * invalid-input path clears it.
 */
package com.core.profile

import android.net.Uri

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.providers.remote.ProfileSyncDataProvider
import com.core.base.providers.remote.UserSyncDataProvider
import com.core.base.utils.ValidationTypes
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.AuthPresenter
import com.core.base.utils.auth.UserAuth
import com.squareup.otto.Subscribe

import java.io.File

class ProfilePresenter private constructor() : AuthPresenter<ProfileContract.View>(), ProfileContract.ViewActions
{
    private var savingProfileInfo : Boolean = false       // TRUE only when trying to save profile info
    var usernameSelected : String? = null                 // last username sent by saveUsername

    init
    {
        // The single instance is registered once here, so it keeps receiving bus events whether or
        // not a view is attached.
        BusProvider.getBus().register(this)
    }

    @Subscribe
    fun onUserDataUpdate(event : Event)
    {
        // Other event values are ignored; passing true asks the view to drop cached images so a
        // changed photo is reloaded.
        if (event == Event.UPDATE_USER) showUserData(true)
    }

    companion object
    {
        private val instance = ProfilePresenter()
        @JvmStatic fun getInstance() = instance
    }

    override fun showAuthScreen()
    {
    }


    // Maps a field name to whether the current input differs from the logged user's value; "photo"
    // is only ever set to true, by setPhoto.
    private var dataModified = HashMap<String, Boolean>()

    override fun resetChangedDataStatus()
    {
        dataModified = HashMap()
    }

    override fun changeData(inputName: String, inputValue: String)
    {
        // Example: with loggedUser.name "Ann", input "Ann" stores false and "Anna" stores true; an
        // unknown inputName changes nothing but still refreshes the button.
        when (inputName)
        {
            "name" ->    dataModified["name"]     = UserAuth.getInstance().loggedUser.name     != inputValue
            "username" -> dataModified["username"] = UserAuth.getInstance().loggedUser.userName != inputValue
            "email" ->   dataModified["email"]    = UserAuth.getInstance().loggedUser.email    != inputValue
            "phone" ->   dataModified["phone"]    = UserAuth.getInstance().loggedUser.phone    != inputValue
            "gender" ->  dataModified["gender"]   = UserAuth.getInstance().loggedUser.gender   != inputValue
            "birthday" -> dataModified["birthday"] = UserAuth.getInstance().loggedUser.birthday != inputValue
        }

        if (isViewAttached()) view?.showSaveButton(isDataChanged(), savingProfileInfo)
    }





    // True if any entry is true; an empty map, as after resetChangedDataStatus, gives false.
    // Example: {name=false, photo=true} gives true.
    private fun isDataChanged() : Boolean
    {
        var dataModif = false

        for (entry in dataModified.keys)
        {
            val value = dataModified[entry]
            if (value == true)
            {
                dataModif = true
            }
        }

        return dataModif
    }





    override fun openPhotoSelection()
    {
        if (isViewAttached())
        {
            view?.showPhotoSelection()
        }
    }








    override fun setPhoto(photoUri: Uri)
    {
        if (isViewAttached())
        {
            // The photo flag is recorded only when a view is attached.
            dataModified["photo"] = true
            view?.showSaveButton(isDataChanged(), false)
            view?.showPhoto(photoUri)
        }
    }








    override fun showUserData(clearImageCache: Boolean)
    {
        if (isViewAttached())
        {
            view?.showUserInfo(UserAuth.getInstance().loggedUser, clearImageCache)
            view?.updatePhoneVerifiedStatus(UserAuth.getInstance().loggedUser.isPhoneVerified)
            view?.updateEmailVerifiedStatus(UserAuth.getInstance().loggedUser.isEmailVerified)
        }
    }








    // validateUsername also reports its result to the view and rejects null, empty, or the user's
    // current username.
    override fun saveUsername(userName: String?)
    {
        if (validateUsername(userName) && userName != null)
        {
            // Kept even when the request later fails.
            usernameSelected = userName
            val fields = HashMap<String, String>()
            fields["username"] = userName

            val callback = object : GenericCallback<HashMap<String, String>>
            {
                override fun success(result: HashMap<String, String>?)
                {
                    // A null result or an unknown status only reaches the flag reset below.
                    when(result?.get("status"))
                    {
                        "success" ->
                        {
                            UserSyncDataProvider.syncUser(UserAuth.getInstance().user)

                            if (isViewAttached()) view?.afterUsernameSaved(true)
                        }

                        "error" -> if (isViewAttached()) view?.afterUsernameSaved(false)

                        "failed_validation" ->
                        {
                            if (isViewAttached())
                            {
                                // Only the "username" key is forwarded; "status" and any other
                                // keys are skipped by the when.
                                for (key in result.keys)
                                {
                                    val value = result[key]

                                    when (key)
                                    {
                                        "username" -> view?.validateUsername(value)
                                    }
                                }
                            }
                        }
                    }

                    savingProfileInfo = false
                }

                override fun failure(error: Exception?)
                {
                    savingProfileInfo = false

                    if (isViewAttached())
                    {
                        view?.afterUsernameSaved(false)
                        view?.showError(error?.message)
                    }
                }
            }

            ProfileSyncDataProvider.saveUsername(fields, callback)
        }
    }






    override fun saveProfileInfo(inputValues: HashMap<String, String?>, photo : File?)
    {
        // Re-entry guard: a call made while a save is pending returns without touching the view.
        if (savingProfileInfo) return

        savingProfileInfo = true

        // The button switches to its saving state before validation runs.
        if (isViewAttached()) view?.showSaveButton(true, savingProfileInfo)

        if (isDataValid(inputValues))
        {
            val callback = object : GenericCallback<HashMap<String, String>>
            {
                override fun success(result: HashMap<String, String>?)
                {
                    // Cleared first so that every status branch, including unknown ones, ends with
                    // saving allowed again.
                    savingProfileInfo = false

                    when(result?.get("status"))
                    {
                        "success" ->
                        {
                            UserSyncDataProvider.syncUser(UserAuth.getInstance().user)

                            if (isViewAttached()) view?.afterProfileInfoSaved(true)
                        }

                        "error" -> if (isViewAttached()) view?.afterProfileInfoSaved(false)

                        "failed_validation" ->
                        {
                            if (isViewAttached())
                            {
                                for (key in result.keys)
                                {
                                    val value = result[key]

                                    when (key)
                                    {
                                        "username" -> view?.validateUsername(value)
                                        "name" -> view?.validateName(value)
                                        "email" -> view?.validateEmail(value)
                                        "phone" -> view?.validatePhone(value)
                                        "photo" -> view?.validatePhoto(value)
                                        "birthday" -> view?.validateBirthday(value)
                                    }
                                }

                                // Leaves the button visible and no longer saving so the user can
                                // correct the fields and retry.
                                view?.showSaveButton(true, false)
                            }
                        }
                    }
                }

                override fun failure(error: Exception?)
                {
                    savingProfileInfo = false

                    if (isViewAttached())
                    {
                        view?.showError(error?.message)
                        view?.showSaveButton(true, savingProfileInfo)
                    }
                }
            }

            // The file's own name and the part name "photo" go with the upload; with no photo both
            // are null.
            ProfileSyncDataProvider.saveProfileInfo(inputValues as HashMap<String, String>, photo, photo?.name, "photo", callback)
        }
        else
        {
            // Invalid input ends the attempt at once, so the button returns to its not-saving
            // state without a request.
            savingProfileInfo = false

            if (isViewAttached()) view?.showSaveButton(true, savingProfileInfo)
        }
    }




    override fun isDataValid(inputValues: HashMap<String, String?>) : Boolean
    {
        // Every check runs even after one fails, so each field's validation type reaches the view
        // in a single pass.
        var valid = true


        if (!validateName(inputValues["username"])) valid = false
        if (!validateName(inputValues["name"])) valid = false
        if (!validateBirthday(inputValues["birthday"])) valid = false
        if (!validateEmail(inputValues["email"])) valid = false

        return valid
    }






    override fun validateName(name: String?) : Boolean
    {
        val valid: Boolean
        val type: Int

        // Only null or empty fails; a string of spaces counts as a valid name.
        if (name == null || name.isEmpty())
        {
            valid = false
            type = ValidationTypes.VALIDATION_NULL_OR_EMPTY
        }
        else
        {
            valid = true
            type = ValidationTypes.VALIDATION_CLEAR
        }


        if (isViewAttached())
        {
            view?.validateName(type)
        }


        return valid
    }








    override fun validateUsername(userName: String?) : Boolean
    {
        // Defaults to the null-or-empty failure. Example: logged username "bob" with input "bob"
        // gives VALIDATION_CHANGE_DATA and false, while "bobby" gives VALIDATION_CLEAR and true.
        var type = ValidationTypes.VALIDATION_NULL_OR_EMPTY
        var valid = false

        if (userName != null && userName.isNotEmpty())
        {
            if (userName == UserAuth.getInstance().loggedUser.userName)
            {
                type = ValidationTypes.VALIDATION_CHANGE_DATA
            }
            else
            {
                valid = true
                type = ValidationTypes.VALIDATION_CLEAR
            }
        }


        if (isViewAttached())
        {
            view?.validateUsername(type)
        }

        return valid
    }









    override fun validateBirthday(birthday: String?) : Boolean
    {
        var valid: Boolean
        var type = ValidationTypes.VALIDATION_CLEAR


        // Birthday is optional: null or empty passes.
        if (birthday.isNullOrEmpty())
        {
            valid = true
            type = ValidationTypes.VALIDATION_CLEAR
        }
        else
        {
            // Expects three dash-separated parts of lengths 4, 2 and 2; only lengths are checked,
            // not digits. Example: "1990-5-07" passes the year, then the month check sets false
            // with BIRTHDAY_WRONG_MONTH_FORMAT.
            val parts = birthday?.split("-")

            if (parts?.size == 3)
            {
                if (parts[0].length < 4 || parts[0].length > 4)
                {
                    valid = false
                    type = ValidationTypes.BIRTHDAY_WRONG_YEAR_FORMAT
                }
                else
                {
                    valid = true
                }


                if (parts[1].length < 2 || parts[1].length > 2)
                {
                    valid = false
                    type = ValidationTypes.BIRTHDAY_WRONG_MONTH_FORMAT
                }

                // Checked last, so when both month and day fail the reported type is
                // BIRTHDAY_WRONG_DAY_FORMAT.
                if (parts[2].length < 2 || parts[2].length > 2)
                {
                    valid = false
                    type = ValidationTypes.BIRTHDAY_WRONG_DAY_FORMAT
                }
            }
            else
            {
                // Example: "1990/05/07" splits into one part and lands here.
                valid = false
                type = ValidationTypes.BIRTHDAY_WRONG_FORMAT
            }
        }


        if (isViewAttached())
        {
            view?.validateBirthday(type)
        }


        return valid
    }







    override fun validateEmail(email: String?) : Boolean
    {
        val valid: Boolean
        val type: Int


        // Only emptiness is tested; any non-empty text passes as an email.
        if (email == null || email.isEmpty())
        {
            valid = false
            type = ValidationTypes.VALIDATION_NULL_OR_EMPTY
        }
        else
        {
            valid = true
            type = ValidationTypes.VALIDATION_CLEAR
        }



        if (isViewAttached())
        {
            view?.validateEmail(type)
        }


        return valid
    }






    // Accepts every value, including null, and sends nothing to the view.
    override fun validatePhone(phone: String?): Boolean
    {
        return true
    }
}
