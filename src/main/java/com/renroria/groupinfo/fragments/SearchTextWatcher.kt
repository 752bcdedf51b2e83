package com.renroria.groupinfo.fragments

import android.text.Editable
import android.text.TextWatcher
import com.core.groupinfo.GroupInfoPresenter

/**
 * Filters the members list by the search text on each edit.
 */
class SearchTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Runs after every edit, deletions included; cleared text or a null editable sends an
        // empty query.
        GroupInfoPresenter.getInstance().searchMembers(s?.toString() ?: "")
    }

}
