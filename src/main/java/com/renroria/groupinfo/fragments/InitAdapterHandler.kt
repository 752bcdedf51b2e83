package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import com.renroria.groupinfo.adapters.MembersAdapter

/**
 * Builds a fresh members adapter for the given owner (a null owner marks no member as admin) and
 * puts it on the members list; avatar clicks go to the fragment.
 */
class InitAdapterHandler(val fragment:GroupInfoFragment,private val ownerId:Long?, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // A null owner id is passed on as -1.
        val adapter = MembersAdapter(fragment.context, ownerId ?: -1L)
        adapter.setOnAvatarClickListener(fragment)
        // Stored on the fragment first, so later member handlers reach this adapter; a previous
        // adapter and its rows are replaced.
        fragment.membersAdapter = adapter
        fragment.membersList?.layoutManager = LinearLayoutManager(fragment.context)
        fragment.membersList?.adapter = adapter
    }

}
