package com.renroria.groupinfo.fragments

import android.view.View
import com.core.groupinfo.GroupInfoPresenter

/**
 * A tap on the members header turns it into the members search field.
 */
object MembersCountClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        // The tapped view is not used; any tap activates the search.
        GroupInfoPresenter.getInstance().activateSearch()
    }

}
