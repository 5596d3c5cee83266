/*
 * Lets the signed-in user edit their profile. A lazily built UpdateUserModel, copied from
 * Pref.user, fills the form widgets. On save, the widget values are read back into a new model.
 * Saving runs updateUserInfo and then saveSettings, stores both results in Pref and shows a dialog
 * that leaves the screen. Picking an avatar or cover is split in two: showImagePickerDialog
 * records photoPickerMode before the activity fetches an image, and openImage later uses that mode
 * to choose the target field. The model and mode survive recreation through the saved instance
 * state.
 */
package com.ss.scenes.user

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.CountryResponse
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api.LocalImageItem
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.backend.api.UpdateUserModel
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.profile.dialog.ProfileDialogsManager
import com.ss.scenes.user.view.UserInfoInputView

class EditUserProfileFragment : BaseMainFragment(), PhotoPickerFragment {

    /**
     * Tells openImage whether the next picked image is the avatar or the cover; when it is null, a
     * picked image is ignored.
     */
    private var photoPickerMode: PhotoPickerMode? = null

    /**
     * Backing field for user; onCreate fills it from saved state before the getter first runs, so
     * restored edits win over Pref.user.
     */
    private var _user: UpdateUserModel? = null
    /**
     * Built on first access from Pref.user, which must be non-null by then or the !! throws; later
     * accesses return the same instance that the remove and pick actions mutate.
     */
    private val user: UpdateUserModel
        get() {
            if (_user == null) {
                _user = UpdateUserModel(Pref.user!!)
            }
            return _user!!
        }
    /**
     * Each of these getters calls findViewById on every access and is null while the fragment has
     * no view, so every caller uses safe calls.
     */
    val editUserSaveButton: View?
        get() = view?.findViewById(R.id.editUserSaveButton)
    val editUserPhotoView: ImageView?
        get() = view?.findViewById(R.id.editUserPhotoView)
    val editUserPhotoUploadButton: View?
        get() = view?.findViewById(R.id.editUserPhotoUploadButton)
    val editUserPhotoRemoveButton: View?
        get() = view?.findViewById(R.id.editUserPhotoRemoveButton)
    val editUserCoverView: ImageView?
        get() = view?.findViewById(R.id.editUserCoverView)
    val editUserThumbnailView: ImageView?
        get() = view?.findViewById(R.id.editUserThumbnailView)
    val editUserCoverUploadButton: View?
        get() = view?.findViewById(R.id.editUserCoverUploadButton)
    val editUserCoverRemoveButton: View?
        get() = view?.findViewById(R.id.editUserCoverRemoveButton)
    val editUserRealNameInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserRealNameInput)
    val editUserNamePrivacyInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserNamePrivacyInput)
    val editUserFavoritesPrivacyInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserFavoritesPrivacyInput)
    val editUserBirthDateInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserBirthDateInput)
    val editUserBirthDatePrivacyInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserBirthDatePrivacyInput)
    val editUserGenderInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserGenderInput)
    val editUserBioTextCountView: TextView?
        get() = view?.findViewById(R.id.editUserBioTextCountView)
    val editUserBioInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserBioInput)
    val editUserMenuButton: View?
        get() = view?.findViewById(R.id.editUserMenuButton)
    val editUserCountryInput: UserInfoInputView?
        get() = view?.findViewById(R.id.editUserCountryInput)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the user key is missing, getSerializable returns null and the non-null cast throws;
        // the catch then leaves _user null, so the getter falls back to Pref.user. The mode uses
        // as?, so a missing mode is simply null.
        savedInstanceState?.also { state ->
            try {
                val user = state.getSerializable(FIELD_USER_INFO) as UpdateUserModel
                val pickerMode = state.getSerializable(FIELD_PHOTO_PICKER_MODE) as? PhotoPickerMode
                logd("savedInstanceState", "onCreate $pickerMode $user")
                this._user = user
                this.photoPickerMode = pickerMode
            } catch (e: Exception) {
                logd("savedInstanceState", "onCreate Failed to restore state")
                e.printStackTrace()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // Reads the current view values. Any exception here is caught and nothing is saved.
            val user = prepareUserProfileInfo()
            // The country spinner is only filled after refreshData's request returns; when it
            // yields no value, the model's country is kept instead of being saved as null.
            user.country = user.country ?: this.user.country
            logd("savedInstanceState", "onSaveInstanceState photoPickerMode $photoPickerMode $user")
            outState.putSerializable(FIELD_USER_INFO, user)
            outState.putSerializable(FIELD_PHOTO_PICKER_MODE, photoPickerMode)
        } catch (e: Exception) {
            logd("savedInstanceState", "onSaveInstanceState Failed}")
            e.printStackTrace()
        }
        // Runs whether or not saving the model succeeded.
        super.onSaveInstanceState(outState)
    }

    override fun initContents() {
        initUI()
    }

    private fun initUI() {
        initToolbarUI()
        initAvatarSectionUI()
        initCoverSectionUI()
        initInfoSectionUI()
        editUserSaveButton?.onClick {
            saveUserProfile()
        }
    }

    /**
     * Called again after a remove or a pick to redraw the avatar; without a URI the placeholder is
     * shown.
     */
    private fun initAvatarSectionUI() {
        val photo = user.photo
        val photoUrl = photo?.uri
        editUserPhotoView?.let { imageView ->
            if (photoUrl != null) {
                imageView.loadImg(photoUrl.toString())
            } else {
                imageView.loadImg(R.drawable.placeholder_logo)
            }
        }
        editUserPhotoUploadButton?.onClick {
            showImagePickerDialog(PhotoPickerMode.PICK_PHOTO)
        }
        editUserPhotoRemoveButton?.onClick {
            user.photo = null
            initAvatarSectionUI()
        }
    }

    private fun initCoverSectionUI() {
        val cover = user.cover
        val coverUrl = cover?.uri
        // The cover image is drawn into both the cover view and the thumbnail view.
        listOf(editUserCoverView, editUserThumbnailView).forEach { imageView ->
            if (imageView != null) {
                if (coverUrl != null) {
                    imageView.loadImg(coverUrl.toString())
                } else {
                    imageView.loadImg(R.drawable.placeholder_logo)
                }
            }
        }
        editUserCoverUploadButton?.onClick {
            showImagePickerDialog(PhotoPickerMode.PICK_COVER)
        }
        editUserCoverRemoveButton?.onClick {
            user.cover = null
            initCoverSectionUI()
        }
    }

    /**
     * Gives the widget the whole list and selects the first item that matches condition; when
     * nothing matches, selectedItem becomes null.
     */
    private fun <T> prepareInfoSpinner(infoView: UserInfoInputView?, data: List<SimpleInfoSpinnerItem<T>>,
                                       condition: (SimpleInfoSpinnerItem<T>) -> Boolean) {
        infoView?.apply {
            val selectedItem = data.firstOrNull(condition)
            spinnerItems = data
            this.selectedItem = selectedItem
        }
    }

    private fun initInfoSectionUI() {
        editUserRealNameInput?.text = user.name
        // Profile Privacy
        val namePrivacy = user.nameIsPrivate
        prepareInfoSpinner(editUserNamePrivacyInput,
            InfoSpinnerItem.getPrivacyItems()) { it.value == namePrivacy }
        val favoritesPrivacy = user.favoritesIsPrivate
        prepareInfoSpinner(editUserFavoritesPrivacyInput,
            InfoSpinnerItem.getPrivacyItems()) { it.value == favoritesPrivacy }

        // Personal Info
        editUserBirthDateInput?.selectedDate = user.dob
        val birthDatePrivacy = user.dobIsPrivate
        prepareInfoSpinner(editUserBirthDatePrivacyInput,
            InfoSpinnerItem.getPrivacyItems()) { it.value == birthDatePrivacy }
        prepareInfoSpinner(editUserGenderInput,
            InfoSpinnerItem.getGenderItems()) { it.value.toLowerCase() == (user.gender?.toLowerCase() ?: "") }

        // Misc Info
        editUserBioTextCountView?.text = (user.bio?.length ?: 0).toString()
        editUserBioInput?.apply {
            text = user.bio
            lengthLimit = 1000
            inputTextWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int,
                                               count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int,
                                           before: Int, count: Int) {
                    editUserBioTextCountView?.text = (s?.length ?: 0).toString()
                }
            }
        }
    }

    private fun initToolbarUI() {
        editUserMenuButton?.onClick {
            rvInfo.mainActivity.openNavigationMenu()
        }
    }

    override fun refreshData() {
        // Builds the country spinner once the country list arrives; errors are only printed, and
        // the spinner is left unfilled.
        subscriptions.add(BackendManager.loadCountriesJson().subscribe({ result ->
            updateCountryInfo(result)
        }, {
            it.printStackTrace()
        }))
    }

    private fun updateCountryInfo(countries: List<CountryResponse>) {
        val spinnerItems = countries.map {
            SimpleInfoSpinnerItem(it.name, it.code)
        }.toMutableList().apply {
            // Put first with an empty value so that a null or empty country selects it. For
            // example, a null country compares as "" and matches this entry.
            add(0, SimpleInfoSpinnerItem("Not Selected", ""))
        }
        prepareInfoSpinner(editUserCountryInput,
            spinnerItems) { it.value.toLowerCase() == (user.country?.toLowerCase() ?: "") }
    }

    private fun saveUserProfile() {
        val user = prepareUserProfileInfo()
        // Favourites are public unless the privacy spinner says private: true gives
        // public_favorites false, while false or null gives true.
        val settings = (Pref.userSettings ?: UserSettingsResponse()).copy(public_favorites = user.favoritesIsPrivate != true)
        hideKeyboard()
        showOrHideProgress(true)
        // The settings are saved only after the profile update succeeds; a failure in either call
        // reaches the single error handler below.
        subscriptions.add(BackendManager.updateUserInfo(user)
            .flatMap {
                // A null response skips updating Pref.user but still lets the settings be saved.
                it?.also { Pref.user = it.user }
                BackendManager.saveSettings(settings)
            }
            .subscribe({
                showOrHideProgress(false)
                // The stored settings come from the user object in the saveSettings response and
                // become null if that user is null.
                Pref.userSettings = it.user?.settings
                showSuccessPopup()
            }, {
                showOrHideProgress(false)
                alert(it.localizedMessage)
                it.printStackTrace()
            }))
    }

    private fun showSuccessPopup() {
        ProfileDialogsManager.showProfileUpdatedDialog(childFragmentManager) {
            rvInfo.activity.forceBackPressed()
        }
    }

    /**
     * Builds a new model from the widgets. The privacy flags fall back to the current model when
     * their spinner has no selection, while gender and country become null. Photo and cover have
     * no widget, so they come from the model that the remove and pick actions change.
     */
    private fun prepareUserProfileInfo(): UpdateUserModel {
        return UpdateUserModel(
            name = editUserRealNameInput?.text,
            nameIsPrivate = (editUserNamePrivacyInput?.selectedItem as? SimpleInfoSpinnerItem<Boolean>)?.value ?: user.nameIsPrivate,
            dob = editUserBirthDateInput?.selectedDate,
            dobIsPrivate = (editUserBirthDatePrivacyInput?.selectedItem as? SimpleInfoSpinnerItem<Boolean>)?.value ?: user.dobIsPrivate,
            gender = (editUserGenderInput?.selectedItem as? SimpleInfoSpinnerItem<String>)?.value,
            bio = editUserBioInput?.text,
            photo = user.photo,
            cover = user.cover,
            country = (editUserCountryInput?.selectedItem as? SimpleInfoSpinnerItem<String>)?.value,
            favoritesIsPrivate = (editUserFavoritesPrivacyInput?.selectedItem as? SimpleInfoSpinnerItem<Boolean>)?.value ?: user.favoritesIsPrivate
        )
    }

    override fun openImage(data: Uri) {
        // The URI string is wrapped as a local image; the section views later load it through its
        // uri.
        val image = LocalImageItem(data.toString(), true)
        when (photoPickerMode) {
            PhotoPickerMode.PICK_PHOTO -> {
                user.photo = image
            }
            PhotoPickerMode.PICK_COVER -> {
                user.cover = image
            }
            null -> {}
        }
        // Both sections are redrawn whatever the mode was, including null.
        initAvatarSectionUI()
        initCoverSectionUI()
    }

    private fun showImagePickerDialog(pickerMode: PhotoPickerMode) {
        // Stored before the dialog opens, because the image comes back later through openImage,
        // which reads this mode.
        this.photoPickerMode = pickerMode
        val description = when (pickerMode) {
            PhotoPickerMode.PICK_PHOTO -> "You can choose your profile picture by camera or from your storage."
            PhotoPickerMode.PICK_COVER -> "You can choose your profile cover by camera or from your storage."
        }
        context?.also {
            // Camera and Storage ask the hosting activity for a photo with true or false; if the
            // activity is not a PhotoPickerActivity, tapping either button does nothing.
            AlertDialog.Builder(it)
                .setTitle("Choose a picture")
                .setMessage(description)
                .setPositiveButton("Camera") { _, _ ->
                    (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(true)
                }.setNegativeButton("Cancel", null)
                .setNeutralButton("Storage") { _, _ ->
                    (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(false)
                }.show()
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_user_profile_edit

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean = false

    /**
     * The no-argument form uses the PhotoPickerFragment default; the private overload above also
     * sets the picker mode.
     */
    override fun showImagePickerDialog() {
        super<PhotoPickerFragment>.showImagePickerDialog()
    }

    enum class PhotoPickerMode {
        PICK_PHOTO,
        PICK_COVER
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same
         * value.
         */
        private const val FIELD_USER_INFO = "field_user_info"
        private const val FIELD_PHOTO_PICKER_MODE = "field_photo_picker_mode"
    }
}
