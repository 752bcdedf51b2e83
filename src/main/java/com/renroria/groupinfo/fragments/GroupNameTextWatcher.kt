package com.renroria.groupinfo.fragments

import android.text.Editable
import android.text.TextWatcher
import com.core.groupinfo.GroupInfoPresenter

/**
 * Reports each edit of the group name, so the presenter can show or hide the save button.
 */
class GroupNameTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Runs after the edit is applied, under the key "name"; a null editable is sent as an
        // empty name.
        GroupInfoPresenter.getInstance().changeData("name", s?.toString() ?: "")
    }

}
