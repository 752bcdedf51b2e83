/*
 * Shows the logged-in user's profile (photo, username, gender, name, birthday, phone, email) and
 * lets the user edit it, acting as the view side of ProfileContract while the ProfilePresenter
 * singleton holds the data and logic. init binds the views and asks the presenter for the user;
 * the presenter answers through showUserInfo, the validate* callbacks, showSaveButton and the
 * after*Saved callbacks. Most of these callbacks post their work to the main looper through a
 * one-shot Handler, so the presenter may call them from any thread. Field edits flow back through
 * changeData. A photo change runs picker, then cropper, then setPhoto, and the cropped Uri is kept
 * for the next save.
 */
package com.renroria.profile.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.core.base.bus.Event
import com.core.authentication.PhoneAuthenticationVerificationPresenter
import com.core.base.database.models.LoggedUser
import com.core.base.utils.ValidationTypes
import com.core.base.utils.auth.UserAuth
import com.core.profile.ProfileContract
import com.core.profile.ProfilePresenter
import com.squareup.otto.Subscribe
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.authentication.activities.PhoneAuthenticationNumberActivity
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.PathUtil
import com.renroria.base.utils.SocialUtils
import com.renroria.base.utils.Tracker
import com.renroria.base.utils.authentification.AuthenticationUtils
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.utils.views.UtilsViews
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.PicassoEngine

import java.io.File
import java.net.URISyntaxException

class ProfileFragment : BaseFragment(), ProfileContract.View, DatePickerDialog.OnDateSetListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * View references are bound in init and stay null until then.
     */
    var userPicture: ImageView? = null
    var userName: TextView? = null
    var userNameWrapper: LinearLayout? = null
    var userMaleGender: ImageView? = null
    var userFemaleGender: ImageView? = null
    var nameWrapper: LinearLayout? = null
    var nameInputWrapper: TextInputLayout? = null
    var nameInput: TextInputEditText? = null
    var birthdayWrapper: LinearLayout? = null
    var birthdayInputWrapper: TextInputLayout? = null
    var birthdayInput: TextInputEditText? = null
    var phoneWrapper: LinearLayout? = null
    var phoneInputWrapper: TextInputLayout? = null
    var phoneInput: TextInputEditText? = null
    var phoneVerified: TextView? = null
    var phoneVerifiedIcon: ImageView? = null
    var emailWrapper: LinearLayout? = null
    var emailInputWrapper: TextInputLayout? = null
    var emailInput: TextInputEditText? = null
    var emailVerified: TextView? = null
    var emailVerifiedIcon: ImageView? = null

    /**
     * Rebuilt on every openChangeUserNameDialog call; onClick(View) matches its positive button's
     * id to start a username save.
     */
    var changeUsernameDialog: AlertDialog? = null
    /**
     * Both this field and userNameInput are looked up inside the dialog after it is shown, so they
     * stay null until the dialog has been opened once.
     */
    var userNameInputWrapper: TextInputLayout? = null
    var userNameInput: TextInputEditText? = null

    var datePicker: DatePickerDialog? = null

    /**
     * Container holding the save_button and progress children; showSaveButton slides it in and
     * out, and tapping it runs saveProfileInfo.
     */
    var save: LinearLayout? = null

    /**
     * Set only by selectGender, not by showUserInfo, so it stays null until the user taps a gender
     * icon; saveProfileInfo then sends the string "null", because Kotlin's toString on a null
     * reference returns that.
     */
    var genderSelected: String? = null

    /**
     * Used only by updateVerifiedStatus; the other callbacks create their own Handler on the same
     * main looper.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Output Uri of a successful crop. It stays set after a save, so later saves send the same
     * file again until another crop replaces it.
     */
    var photoUri: Uri? = null

    var rateWrapper: RelativeLayout? = null

    /**
     * Bus subscriber. It ignores every event except UPDATE_USER, clears the presenter's
     * changed-data status and then asks it to redraw the user.
     */
    @Subscribe
    fun onUserUpdate(event: Event) {
        if (event === Event.UPDATE_USER) {
            ProfilePresenter.getInstance().resetChangedDataStatus()
            ProfilePresenter.getInstance().showUserData(false)
        }
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_profile
    }

    /**
     * The changed-data status is reset only on a fresh start; when the fragment is restored from
     * saved state, the presenter keeps it. If the presenter answers showUserData through
     * showUserInfo, that method defers its setText calls to the main looper, so they run after
     * this method has attached the text watchers and each loaded value also passes through
     * changeData.
     */
    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            ProfilePresenter.getInstance().resetChangedDataStatus()
        }
        save = rootView?.findViewById(R.id.save)
        save?.setOnClickListener { saveProfileInfo() }
        userPicture = rootView?.findViewById(R.id.user_picture)
        // The tap goes through the presenter, which calls back showPhotoSelection to check the
        // permission and open the picker.
        userPicture?.setOnClickListener { ProfilePresenter.getInstance().openPhotoSelection() }
        userNameWrapper = rootView?.findViewById(R.id.user_name_wrapper)
        userNameWrapper?.setOnClickListener(this)
        userName = rootView?.findViewById(R.id.name)
        userMaleGender = rootView?.findViewById(R.id.male)
        userFemaleGender = rootView?.findViewById(R.id.female)
        nameWrapper = rootView?.findViewById(R.id.name_wrapper)
        nameInputWrapper = rootView?.findViewById(R.id.name_input_wrapper)
        nameInput = rootView?.findViewById(R.id.name_input)
        birthdayWrapper = rootView?.findViewById(R.id.birthday_wrapper)
        birthdayInputWrapper = rootView?.findViewById(R.id.birthday_input_wrapper)
        birthdayInput = rootView?.findViewById(R.id.birthday_input)
        // The row, its layout and the field all open the date picker, so a tap anywhere on the
        // birthday row has the same effect.
        birthdayWrapper?.setOnClickListener {
            showDateDialog()
        }
        birthdayInput?.setOnClickListener {
            showDateDialog()
        }
        birthdayInputWrapper?.setOnClickListener {
            showDateDialog()
        }
        phoneWrapper = rootView?.findViewById(R.id.phone_wrapper)
        // The phone is never edited in place: each of these three views starts the verification
        // activity instead.
        phoneWrapper?.setOnClickListener {
            changePhoneWithValidation()
        }
        phoneInputWrapper = rootView?.findViewById(R.id.phone_input_wrapper)
        phoneInputWrapper?.setOnClickListener {
            changePhoneWithValidation()
        }
        phoneInput = rootView?.findViewById(R.id.phone_input)
        phoneInput?.setOnClickListener {
            changePhoneWithValidation()
        }
        phoneVerified = rootView?.findViewById(R.id.phone_verified)
        phoneVerifiedIcon = rootView?.findViewById(R.id.phone_verified_icon)
        emailWrapper = rootView?.findViewById(R.id.email_wrapper)
        emailInputWrapper = rootView?.findViewById(R.id.email_input_wrapper)
        emailInput = rootView?.findViewById(R.id.email_input)
        emailVerified = rootView?.findViewById(R.id.email_verified)
        emailVerifiedIcon = rootView?.findViewById(R.id.email_verified_icon)
        rateWrapper = rootView?.findViewById(R.id.rate_wrapper)
        // This view and userNameWrapper share onClick(View), which tells them apart by id.
        rateWrapper?.setOnClickListener(this)
        ProfilePresenter.getInstance().showUserData(false)
        setInputsTextChangeListeners()
    }

    /**
     * The request code goes both into the intent extra and into startActivityForResult. The when
     * in onActivityResult has no branch for it, so this result reaches only
     * super.onActivityResult.
     */
    private fun changePhoneWithValidation() {
        Tracker.trackEvent("change_phone_for_validation")
        val intent = Intent(context, PhoneAuthenticationNumberActivity::class.java)
        intent.putExtra("requestCode", PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER)
        startActivityForResult(intent, PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER)
    }

    /**
     * The dialog is recreated on each call with theme 0 and a fixed initial year of 1990, not the
     * stored birthday. Its result comes back to onDateSet because this fragment is the listener.
     */
    private fun showDateDialog() {
        if (context != null) {
            datePicker = DatePickerDialog(context!!, 0, this, 1990, 1, 1)
            datePicker?.show()
        }
    }

    /**
     * The dialog branch compares against an id read at click time, which Kotlin allows because
     * when branches may be non-constant expressions; it only matches while a dialog exists.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.user_name_wrapper -> {
                val loggedUser = UserAuth.getInstance().loggedUser
                // The dialog is prefilled from the stored user, not from the header text.
                val userName = loggedUser.userName
                openChangeUserNameDialog(userName)
            }
            // save button of the change username dialog
            changeUsernameDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.id -> ProfilePresenter.getInstance().saveUsername(userNameInput?.text.toString())
            R.id.rate_wrapper -> SocialUtils.showRateDialog(activity)
        }
    }

    /**
     * Only the negative button of the username dialog uses this listener; the positive button gets
     * its own listener after show.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog?.dismiss()
        }
    }

    private fun openChangeUserNameDialog(userName: String) {
        val builder = AlertDialog.Builder(context)
        // A null listener here, replaced after show, keeps AlertDialog from closing itself on
        // Save. The dialog stays open until afterUsernameSaved dismisses it after a successful
        // save.
        builder.setPositiveButton(R.string.action_save, null)
        builder.setNegativeButton(R.string.action_cancel, this)
        // The dialog layout is inflated into a ConstraintLayout wrapper that stretches to the
        // dialog's width.
        val layout = ConstraintLayout(context)
        val layoutInflater = layoutInflater
        layoutInflater.inflate(R.layout.change_user_name_dialog_view, layout, true)
        layout.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT)
        builder.setView(layout)
        builder.setTitle(R.string.change_user_name_title)
        changeUsernameDialog = builder.create()
        // show must come first: the AlertDialog buttons and the custom view exist only once the
        // dialog has been created, so getButton and findViewById would return null before this
        // call.
        changeUsernameDialog?.show()
        changeUsernameDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener(this)
        userNameInputWrapper = changeUsernameDialog?.findViewById(R.id.user_name_input_wrapper)
        userNameInput = changeUsernameDialog?.findViewById(R.id.user_name_input)
        userNameInput?.setText(userName)
    }

    /**
     * DatePicker months are zero-based, so one is added, and month and day are zero-padded.
     * Example: year 1995, month 2, day 7 gives "1995-03-07". setText then fires the birthday
     * watcher, which sends the value to changeData.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val monthString = (month + 1).toString()
        val monthWithZero = if (month + 1 <= 9) "0$monthString" else monthString
        val dayOfMonthString = (dayOfMonth).toString()
        val dayOfMonthWithZero = if (dayOfMonth <= 9) "0$dayOfMonthString" else dayOfMonthString
        val date = """$year-$monthWithZero-$dayOfMonthWithZero"""
        birthdayInput?.setText(date)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the presenter can send the user to showAuthScreen once they are
        // logged out.
        ProfilePresenter.getInstance().checkUserAuthStatus()
    }

    /**
     * If READ_EXTERNAL_STORAGE is missing, this method only requests it with code 3 and returns.
     * The picker opens only when the permission is already granted at call time.
     */
    override fun showPhotoSelection() {
        if (activity != null && context != null) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                return
            }
            openPhotoSelection()
        }
    }

    private fun openPhotoSelection() {
        // One JPEG or PNG, portrait only. Result code 103 is matched in onActivityResult, which
        // passes the image on to the cropper.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(PicassoEngine())
                .forResult(103)
    }

    @SuppressLint("HandlerLeak")
    override fun afterUsernameSaved(success: Boolean) {
        // The one-shot Handler moves the UI work to the main thread whatever thread the presenter
        // calls from. success is passed as showSaveButton's second argument, so it also chooses
        // whether the progress or the button child is visible.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                showSaveButton(false, success)
                // Only a saved username reaches the header and closes the dialog; the header shows
                // the username the presenter selected, not the text in the dialog input.
                if (success) {
                    userName!!.text = ProfilePresenter.getInstance().usernameSelected
                    Snackbar.make(
                            userNameInputWrapper!!,
                            R.string.sucessfully_saved,
                            Snackbar.LENGTH_LONG)
                            .show()
                    changeUsernameDialog!!.dismiss()
                }
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun afterProfileInfoSaved(success: Boolean) {
        // Same main-thread hop as afterUsernameSaved. On failure only the save bar changes, and
        // the error text is left to the validate and showError callbacks.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                showSaveButton(false, success)
                if (success) {
                    Snackbar.make(
                            save!!,
                            R.string.sucessfully_saved,
                            Snackbar.LENGTH_LONG)
                            .show()
                }
            }
        }.sendEmptyMessage(0)
    }


    /**
     * NO_CACHE skips reading from and writing to Picasso's memory cache, so a new photo at the
     * same URL is fetched again instead of showing the old bitmap. CircleTransform crops the image
     * to a circle.
     */
    override fun showPhoto(photoUri: Uri) {
        if (context != null) {
            Picasso.with(context)
                    .load(photoUri)
                    .transform(CircleTransform())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(userPicture)
        }
    }

    /**
     * Builds the map the presenter saves. Each value is the field's current text, and a null view
     * or null gender becomes the string "null" through toString. The username comes from the
     * header TextView, which is updated only after a successful username save.
     */
    private fun saveProfileInfo() {
        val profileInfo = HashMap<String, String?>()
        profileInfo["name"] = nameInput?.text.toString()
        profileInfo["birthday"] = birthdayInput?.text.toString()
        profileInfo["phone"] = phoneInput?.text.toString()
        profileInfo["gender"] = genderSelected.toString()
        profileInfo["username"] = userName?.text.toString()
        profileInfo["email"] = emailInput?.text.toString()

        var file: File? = null
        // PathUtil turns the cropped content Uri into a file path. If the lookup returns null or
        // throws URISyntaxException, the file stays null and the profile is saved without a photo.
        if (photoUri != null) {
            try {
                val uri = PathUtil.getPath(context, photoUri)
                if (uri != null) {
                    file = File(uri)
                }
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }
        ProfilePresenter.getInstance().saveProfileInfo(profileInfo, file)
        Tracker.trackEvent("save_profile")
    }

    /**
     * show animates the container in or out only when its visibility differs from the request, so
     * repeated calls do not replay the animation. The second flag swaps the inner button and
     * progress on every call. The slide distance is 56 dp in pixels, for example 112 px at density
     * 2.0, and both animations run together for 300 ms.
     */
    @SuppressLint("HandlerLeak")
    override fun showSaveButton(show: Boolean, savingProfileInfo: Boolean) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (show && save!!.visibility == View.GONE) {
                    save!!.visibility = View.VISIBLE
                    val valueAnimatorTranslate = ObjectAnimator.ofFloat(save, View.TRANSLATION_Y, 56 * resources.displayMetrics.density, 0f)
                    valueAnimatorTranslate.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            save!!.clearAnimation()
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })

                    val valueAnimatorAlpha = ObjectAnimator.ofFloat(save, View.ALPHA, 0f, 1f)
                    valueAnimatorAlpha.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            save!!.clearAnimation()
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })

                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(valueAnimatorTranslate, valueAnimatorAlpha)
                    animatorSet.duration = 300L
                    animatorSet.start()

                } else if (!show && save!!.visibility == View.VISIBLE) {
                    // The container stays VISIBLE while it slides and fades out, and becomes GONE
                    // only when an animation ends; both listeners set it, so whichever ends first
                    // hides it.
                    val valueAnimatorTranslate = ObjectAnimator.ofFloat(save, View.TRANSLATION_Y, 0f, 56 * resources.displayMetrics.density)
                    valueAnimatorTranslate.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {
                            save!!.visibility = View.GONE
                            save!!.clearAnimation()
                        }

                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationRepeat(animation: Animator?) {}
                    })
                    val valueAnimatorAlpha = ObjectAnimator.ofFloat(save, View.ALPHA, 1f, 0f)
                    valueAnimatorAlpha.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {
                            save!!.visibility = View.GONE
                            save!!.clearAnimation()
                        }

                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationRepeat(animation: Animator?) {}
                    })
                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(valueAnimatorTranslate, valueAnimatorAlpha)
                    animatorSet.duration = 300L
                    animatorSet.start()

                }

                if (savingProfileInfo) {
                    save!!.findViewById<View>(R.id.save_button).visibility = View.GONE
                    save!!.findViewById<View>(R.id.progress).visibility = View.VISIBLE
                } else {
                    save!!.findViewById<View>(R.id.save_button).visibility = View.VISIBLE
                    save!!.findViewById<View>(R.id.progress).visibility = View.GONE
                }

            }
        }.sendEmptyMessage(0)
    }

    /**
     * The gender icons act as toggles. Every text change, including text set from code such as
     * showUserInfo or onDateSet, sends the full new text to changeData under the key the presenter
     * expects.
     */
    private fun setInputsTextChangeListeners() {
        userMaleGender?.setOnClickListener {
            selectGender("male")
        }
        userFemaleGender?.setOnClickListener {
            selectGender("female")
        }
        nameInput?.onChange { ProfilePresenter.getInstance().changeData("name", it) }
        birthdayInput?.onChange { ProfilePresenter.getInstance().changeData("birthday", it) }
        phoneInput?.onChange { ProfilePresenter.getInstance().changeData("phone", it) }
        emailInput?.onChange { ProfilePresenter.getInstance().changeData("email", it) }
    }

    /**
     * The chosen icon is tinted with the accent colour and the other one light gray. An unknown
     * value leaves the tints and genderSelected unchanged but is still passed to changeData.
     */
    private fun selectGender(gender: String) {
        val colorAccentColor = ResourcesCompat.getColor(resources, R.color.colorAccent, null)
        val lightGrayColor = ResourcesCompat.getColor(resources, R.color.lightGray, null)
        when (gender) {
            "male" -> {
                genderSelected = "male"
                userMaleGender?.setColorFilter(colorAccentColor, PorterDuff.Mode.SRC_IN)
                userFemaleGender?.setColorFilter(lightGrayColor, PorterDuff.Mode.SRC_IN)
            }
            "female" -> {
                genderSelected = "female"
                userMaleGender?.setColorFilter(lightGrayColor, PorterDuff.Mode.SRC_IN)
                userFemaleGender?.setColorFilter(colorAccentColor, PorterDuff.Mode.SRC_IN)
            }
            else -> {
            }
        }
        ProfilePresenter.getInstance().changeData("gender", gender)
    }

    override fun attachViewToPresenter(id: String) {
        // The presenter keeps this view under the given id, and detachViewFromPresenter removes it
        // with the same id.
        ProfilePresenter.getInstance().attachView(this, id)
    }

    override fun detachViewFromPresenter(id: String) {
        ProfilePresenter.getInstance().detachView(id)
    }

    @SuppressLint("HandlerLeak")
    override fun showUserInfo(loggedUser: LoggedUser, clearImageCache: Boolean) {
        // The gender branches set isSelected, and only the unknown-gender branch also applies gray
        // tints. genderSelected is not touched here, so the save map carries a gender only after
        // the user taps an icon.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // The remote URL is parsed and loaded through showPhoto, so it is never read from
                // the memory cache.
                showPhoto(Uri.parse(loggedUser.remotePhotoUrl))
                userName!!.text = loggedUser.userName

                if ("male" == loggedUser.gender) {
                    userMaleGender!!.isSelected = true
                    userFemaleGender!!.isSelected = false
                } else if ("female" == loggedUser.gender) {
                    userMaleGender!!.isSelected = false
                    userFemaleGender!!.isSelected = true
                } else {
                    userMaleGender!!.isSelected = false
                    userFemaleGender!!.isSelected = false
                    userMaleGender!!.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
                    userFemaleGender!!.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
                }

                nameInput!!.setText(loggedUser.name)
                birthdayInput!!.setText(loggedUser.birthday)
                phoneInput!!.setText(loggedUser.phone)
                emailInput!!.setText(loggedUser.email)
            }
        }.sendEmptyMessage(0)
    }

    override fun showError(errorType: Int) {

    }

    @SuppressLint("HandlerLeak")
    override fun showError(error: String?) {
        // A null message shows nothing. view must still exist when the message is handled.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (error != null) {
                    Snackbar.make(view!!, error, Snackbar.LENGTH_LONG)
                            .show()
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun showAuthScreen() {
        AuthenticationUtils.startAuthScreen(activity)
    }

    override fun showMessage(messageType: Int) {
    }

    @SuppressLint("HandlerLeak")
    override fun showMessage(message: String?) {
        object : Handler(Looper.getMainLooper()) {
            /**
             * Unlike showError, this expects a non-null message and a live fragment view when it
             * runs.
             */
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                Snackbar.make(
                        view!!,
                        message!!,
                        Snackbar.LENGTH_LONG)
                        .show()
            }
        }.sendEmptyMessage(0)
    }

    override fun updatePhoneVerifiedStatus(isVerified: Boolean) {
        updateVerifiedStatus(isVerified, phoneVerified, phoneVerifiedIcon)
    }

    override fun updateEmailVerifiedStatus(isVerified: Boolean) {
        updateVerifiedStatus(isVerified, emailVerified, emailVerifiedIcon)
    }

    /**
     * Starts from the gray "verify" state and switches to the green "verified" text and icon when
     * isValid is true. The text colour and the icon tint always match.
     */
    private fun updateVerifiedStatus(isValid: Boolean, textView: TextView?, drawableView: ImageView?) {
        mainThread.post(object : Runnable {
            override fun run() {
                var color = ResourcesCompat.getColor(resources, R.color.gray, null)
                var message = getString(R.string.verify)
                var drawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_verify, null)

                if (isValid) {
                    color = ResourcesCompat.getColor(resources, R.color.colorGreen, null)
                    message = getString(R.string.verified)
                    drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_verified, null)
                }

                // mutate gives this drawable its own state, so the colour filter does not tint
                // other places that use the same drawable resource.
                drawable?.mutate()

                textView?.text = message
                textView?.setTextColor(color)

                drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                drawableView?.setImageDrawable(drawable)
            }
        })
    }

    @SuppressLint("HandlerLeak")
    override fun validateUsername(type: Int) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Type 0 means no error. Any other value turns on the error area; the local codes
                // get their text from ValidateUsernameTypeHandler, server messages from the String
                // overload.
                userNameInputWrapper?.isErrorEnabled = type != ValidationTypes.VALIDATION_CLEAR
            }
        }.sendEmptyMessage(0)
        // Both messages go to the main looper, so this handler runs after the error-area toggle
        // above.
        ValidateUsernameTypeHandler(this, type, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateName(type: Int) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                nameInputWrapper?.isErrorEnabled = type != ValidationTypes.VALIDATION_CLEAR
            }
        }.sendEmptyMessage(0)
        // Only the null-or-empty case builds an error text here, the required-input string
        // formatted with the name label. Other non-clear types only enable the error area and get
        // their text through validateName(String).
        if (type == ValidationTypes.VALIDATION_NULL_OR_EMPTY) context?.let {
            ValidateNameErrorHandler(this, it.getString(R.string.input_required, it.getString(R.string.name_input)),
                    Looper.getMainLooper()).sendEmptyMessage(0)
        }
    }

    @SuppressLint("HandlerLeak")
    override fun validateBirthday(type: Int) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Only toggles the error area; the birthday error text arrives through
                // validateBirthday(String).
                birthdayInputWrapper?.isErrorEnabled = type != ValidationTypes.VALIDATION_CLEAR
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateEmail(type: Int) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                emailInputWrapper?.isErrorEnabled = type != ValidationTypes.VALIDATION_CLEAR
                // Here the type also sets the text: null-or-empty shows the required-email
                // message, and any other type, VALIDATION_CLEAR included, clears the text to null.
                emailInputWrapper?.error = if (type == ValidationTypes.VALIDATION_NULL_OR_EMPTY) context?.getString(
                        R.string.input_required, context?.getString(R.string.email_input)) else null
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateUsername(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                userNameInputWrapper?.error = errorMessage
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateName(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                nameInputWrapper?.error = errorMessage
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateBirthday(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                birthdayInputWrapper?.error = errorMessage
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validateEmail(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                emailInputWrapper?.error = errorMessage
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validatePhone(type: Int) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Matches the literal 1, not a ValidationTypes constant; any other type clears the
                // error. No isErrorEnabled toggle is needed, because TextInputLayout enables the
                // error area itself when given non-empty error text.
                if (type == 1) {
                    phoneInputWrapper!!.error = getString(R.string.phone_already_registered)
                } else {
                    phoneInputWrapper!!.error = null
                }
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validatePhone(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                phoneInputWrapper!!.error = errorMessage
            }
        }.sendEmptyMessage(0)
    }

    @SuppressLint("HandlerLeak")
    override fun validatePhoto(errorMessage: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // A null message means no photo error, so nothing is shown.
                if (errorMessage != null) {

                    Snackbar.make(
                            view!!,
                            errorMessage,
                            Snackbar.LENGTH_LONG)
                            .show()
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // photo picked in Matisse
            103 -> if (resultCode == Activity.RESULT_OK) {
                val result = Matisse.obtainResult(data)
                if (result != null) {
                    if (result.isNotEmpty()) {
                        UtilsViews.cropImage(result[0], "new_profile_avatar", activity)
                    }
                }
            }
            // A successful crop is stored for saveProfileInfo and handed to the presenter. A crop
            // error is only printed, and photoUri keeps its previous value.
            UCrop.REQUEST_CROP -> if (resultCode == Activity.RESULT_OK && data != null) {
                photoUri = UCrop.getOutput(data)
                if (photoUri != null) {
                    ProfilePresenter.getInstance().setPhoto(photoUri!!)
                }

            } else if (resultCode == UCrop.RESULT_ERROR && data != null) {

                val cropError = UCrop.getError(data)
                if (cropError != null) {
                    cropError.printStackTrace()
                }
            }
        }
        // Called after the branches, so the base class also receives every result, including the
        // phone-change request.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The callback runs after each edit with the whole text of the field, not just the changed
     * part.
     */
    private fun TextInputEditText.onChange(cb: (s: String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                cb(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    companion object {

        const val TAG = "profile_fragment"
    }
}
