/*
 * Runs the profile setup screen, where the user enters a name and username, picks an avatar, or
 * fills the profile from a Facebook login. Validation and saving go through the
 * ProfileSetupPresenter singleton, which reports back through the view callbacks near the end of
 * the class. Those callbacks post to the main thread, so the presenter can call them from any
 * thread. The avatar takes this path: a tap on the picture, then the storage permission (request
 * code 3), the Matisse picker (request code 103), cropping, and the UCrop result. setAvatarImage
 * then stores the photoUri that save() turns into a File.
 */
package com.renroria.profile.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.core.profile.ProfileSetupContract
import com.core.profile.ProfileSetupPresenter
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.PathUtil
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

class ProfileSetupFragment : BaseFragment(), ProfileSetupContract.View, View.OnClickListener {

    /**
     * View references start as null and are filled in init; every use goes through ?. so a
     * callback before init, or a missing id, does nothing.
     */
    private var userPicture: ImageView? = null
    private var nameWrapper: FrameLayout? = null
    private var name: EditText? = null
    private var nameValidation: TextView? = null
    private var usernameWrapper: FrameLayout? = null
    private var username: EditText? = null
    private var usernameValidation: TextView? = null

    private var fillFromFacebookMask: Button? = null
    private var loadingWrapper: ConstraintLayout? = null
    private var save: Button? = null

    /**
     * Handler bound to the main looper, so posted view updates run on the UI thread whatever
     * thread the presenter calls from.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * The real Facebook LoginButton; the mask button in front of it forwards its clicks through
     * performClick.
     */
    internal var fillFromFacebook: LoginButton? = null
    /**
     * Created in setFacebookFillFromFacebook; onActivityResult must forward every result to it or
     * the Facebook login never completes.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Set only by setAvatarImage after a successful crop; while it is null, save sends no photo.
     */
    private var photoUri: Uri? = null

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_profile_setup
    }

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        userPicture = rootView?.findViewById(R.id.user_picture)
        userPicture?.setOnClickListener(this)

        nameWrapper = rootView?.findViewById(R.id.name_input_wrapper)
        name = rootView?.findViewById(R.id.name_input)
        nameValidation = rootView?.findViewById(R.id.name_validation)
        usernameWrapper = rootView?.findViewById(R.id.username_input_wrapper)
        username = rootView?.findViewById(R.id.username_input)
        usernameValidation = rootView?.findViewById(R.id.username_validation)

        fillFromFacebook = rootView?.findViewById(R.id.fill_from_facebook)
        fillFromFacebook?.setOnClickListener(this)
        fillFromFacebookMask = rootView?.findViewById(R.id.fill_from_facebook_mask)
        fillFromFacebookMask?.setOnClickListener(this)

        loadingWrapper = rootView?.findViewById(R.id.loading_wrapper)
        save = rootView?.findViewById(R.id.save)
        save?.setOnClickListener(this)

        // The presenter is started only after all views are bound, so callbacks it fires can
        // already reach the fields.
        ProfileSetupPresenter.getInstance().userProcess()
        setFacebookFillFromFacebook()
    }

    private fun setFacebookFillFromFacebook() {
        // A new CallbackManager is created here, and it must exist before registerCallback below
        // uses it.
        callbackManager = CallbackManager.Factory.create()
        fillFromFacebook?.setReadPermissions(listOf("public_profile", "email", "user_friends"))
        // Binding the button to this fragment routes the login's activity result to this
        // fragment's onActivityResult.
        fillFromFacebook?.setFragment(this)
        fillFromFacebook?.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // After login only the real button is hidden; the mask stays visible.
                fillFromFacebook?.visibility = View.GONE
                // The Graph callback can run after the fragment is detached, so the error branch
                // checks context and isAdded and the re-login path checks activity before use.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
                    Log.d(TAG, response.toString())
                    // Token values are read inside the Graph callback; expires.time is
                    // milliseconds since the epoch, turned into a decimal string such as
                    // "1700000000000".
                    val fbAccessToken = loginResult.accessToken.token
                    val fbAccountId = loginResult.accessToken.userId
                    val fbExpireTimestamp = loginResult.accessToken.expires.time.toString()
                    jsonObject?.let {
                        // optString with an empty default turns absent fields into "" instead of
                        // throwing.
                        val userProfileEmail = jsonObject.optString("email", "")
                        val userProfileName = jsonObject.optString("name", "")
                        val userProfileBirthday = jsonObject.optString("birthday", "")
                        val userProfileGender = jsonObject.optString("gender", "")
                        // With no email, a new login asking only for the email permission starts.
                        // Processing still continues below, so the presenter receives the empty
                        // email in this pass.
                        if (userProfileEmail.isEmpty() && activity != null) {
                            LoginManager.getInstance().logInWithReadPermissions(
                                    activity!!,
                                    listOf("email")
                            )
                        }
                        // The URL is nested as picture.data.url; a missing level at any depth
                        // yields "".
                        val picture = jsonObject.optJSONObject("picture")
                        val data = picture?.optJSONObject("data")
                        val fbPictureUrl = data?.optString("url") ?: ""
                        ProfileSetupPresenter.getInstance().fillFromFacebook(fbAccessToken, fbAccountId, fbExpireTimestamp,
                                userProfileEmail, userProfileName, fbPictureUrl, userProfileBirthday, userProfileGender)
                        AuthenticationUtils.getFBFriendsList()
                    } ?: run {
                        LoginManager.getInstance().logOut()
                        if (context != null && isAdded) {
                            Toast.makeText(context, getString(R.string.fill_from_facebook_error),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                }

                val parameters = Bundle()
                // The me request returns only the listed fields; the picture is requested at 500
                // by 500.
                parameters.putString("fields", "id,name,email,picture.width(500).height(500),birthday,gender")
                request.parameters = parameters
                // Runs asynchronously, so the callback above fires after onSuccess returns.
                request.executeAsync()
            }

            override fun onCancel() {
                Log.d(TAG, "Cancel fb authentication")
            }

            override fun onError(error: FacebookException) {
                error.printStackTrace()
                if (context != null && isAdded) {
                    showError(error.message)
                }
            }
        })
    }

    override fun attachViewToPresenter(uniqueId: String) {
        ProfileSetupPresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        ProfileSetupPresenter.getInstance().detachView(uniqueId)
    }

    override fun showError(errorType: Int) {
    }

    override fun showMessage(messageType: Int) {
    }

    /**
     * Posted with runOnUiThread because callers may be off the main thread; with no activity,
     * nothing is shown.
     */
    override fun showMessage(message: String?) {
        activity?.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }

    override fun showError(error: String?) {
        activity?.runOnUiThread { Toast.makeText(activity, error, Toast.LENGTH_SHORT).show() }
    }

    override fun onClick(v: View?) {
        // Clicks on the LoginButton's own id have no branch here, so only the picture, save and
        // mask ids act.
        when (v?.id) {
            R.id.user_picture -> pickUserPicture()
            R.id.save -> {
                Tracker.trackEvent("save_profile_setup")
                save()
            }
            R.id.fill_from_facebook_mask -> {
                Tracker.trackEvent("fill_from_facebook")
                fillFromFacebook?.performClick()
            }
        }
    }

    private fun pickUserPicture() {
        activity?.let {
            if (context != null) {
                // Without the permission, the request is made with code 3, which
                // onRequestPermissionsResult matches.
                if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                } else {
                    openPhotoSelection()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // On a grant, pickUserPicture runs again, now passes the permission check and opens the
        // picker; a denial or an empty result does nothing.
        if (requestCode == 3 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickUserPicture()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun openPhotoSelection() {
        // Picks exactly one JPEG or PNG in a portrait-locked picker; code 103 must match the
        // branch in onActivityResult.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(PicassoEngine())
                .forResult(103)
    }

    private fun save() {
        val name = name?.text.toString()
        val username = username?.text.toString()
        var photo : File? = null
        // The content Uri is resolved to a file path; a null path or a URISyntaxException leaves
        // photo null, so the profile is saved without a photo.
        if (photoUri != null) {
            try {
                PathUtil.getPath(context, photoUri)?.let {
                    photo = File(it)
                }
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }
        ProfileSetupPresenter.getInstance().saveProfile(name, username, photo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first; its request codes match none
        // of the branches below and fall through to super.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Result of the Matisse photo picker
            103 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first item is used, which matches maxSelectable(1).
                    val list = Matisse.obtainResult(data)
                    if (list != null && list.isNotEmpty()) {
                        val selectedMedia = list[0]
                        // The cropped image comes back through the UCrop.REQUEST_CROP branch
                        // below.
                        UtilsViews.cropImage(selectedMedia, "profile_avatar", activity)
                    }
                }
            }
            UCrop.REQUEST_CROP -> {
                // A successful crop sets the avatar; a crop error is only logged and leaves the
                // previous avatar and photoUri unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val resultUri = UCrop.getOutput(data)
                    resultUri?.let { setAvatarImage(it) }
                } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                    val cropError = UCrop.getError(data)
                    cropError?.printStackTrace()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setAvatarImage(photoUri: Uri) {
        // Stored for save(), which converts it to a File only when the user saves.
        this.photoUri = photoUri

        // An empty ColorFilter replaces any tint on the image; the 5 dp padding is converted to
        // pixels for this screen's density before Picasso draws the circular crop.
        userPicture?.colorFilter = ColorFilter()
        val px = UtilsViews.dpToPx(context, 5f)
        userPicture?.setPadding(px, px, px, px)
        Picasso.with(context).load(photoUri).transform(CircleTransform())
                .into(userPicture)
    }

    override fun photoValidation(validation: String?) {
        mainThread.post {
            // A null or empty validation shows no toast.
            if (validation != null && validation.isNotEmpty()) {
                Toast.makeText(context, validation, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun nameValidation(validation: String?) {
        mainThread.post {
            // A null validation clears the text under the name field.
            nameValidation?.text = validation
        }
    }

    override fun usernameValidation(validation: String?) {
        mainThread.post {
            usernameValidation?.text = validation
        }
    }

    override fun loginResult(loginSuccess: Boolean, message: String?) {
        mainThread.post {
            // A message is shown whether or not the login succeeded; only on success is RESULT_OK
            // set and the activity finished, so on failure the user stays on the screen.
            message?.let{
                if (context != null) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
            if (loginSuccess) {
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
            }
        }
    }

    override fun closeProfileSetup() {
        mainThread.post {
            activity?.let {
                // Finishes without calling setResult, unlike loginResult.
                Toast.makeText(activity, getString(R.string.profile_setup_error), Toast.LENGTH_LONG).show()
                it.finish()
            }
        }
    }

    override fun showLoading() {
        mainThread.post {
            this.loadingWrapper?.visibility = View.VISIBLE
            // Focus moves to the loading overlay while it is shown.
            this.loadingWrapper?.requestFocus()
        }
    }

    override fun hideLoading() {
        mainThread.post {
            this.loadingWrapper?.visibility = View.GONE
        }
    }

    override fun logoutFromFacebook() {
        // Logout runs on the UI thread; with no activity, it is skipped.
        activity?.runOnUiThread {
            LoginManager.getInstance().logOut()
        }
    }

    companion object {
        /**
         * Log tag used for the Graph response and cancel messages.
         */
        const val TAG = "profile_setup_fragment"
    }
}
