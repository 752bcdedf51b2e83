/*
 * Shows one audio message with its play controls, plus a list of users who read it and a list of
 * users it was delivered to. init looks up the views and gives the message id to the shared
 * MessageDetailsPresenter singleton before asking it to load data. The presenter then answers
 * through the View contract methods. Each of those methods posts its view work to the main looper,
 * so the views are only changed on the main thread, whatever thread the presenter calls from. The
 * adapters must exist before the list callbacks arrive, because a null adapter makes setUsers a
 * silent no-op.
 */
package com.renroria.messagedetails.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.UserMessageStatus
import com.core.messagedetails.MessageDetailsContract
import com.core.messagedetails.MessageDetailsPresenter
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.audio.PlayerRecordManager
import com.renroria.chat.interfaces.OnPlayAudioMessageListener
import com.renroria.chat.views.MyAudioMessageViewItem
import com.renroria.messagedetails.adapters.UserMessageStatusAdapter

class MessageDetailsFragment : BaseFragment(), MessageDetailsContract.View {

    companion object {
        const val TAG = "message_details_fragment"
    }

    var message : MyAudioMessageViewItem? = null
    var readList : RecyclerView? = null
    var readListEmpty : TextView? = null
    var deliveredList : RecyclerView? = null
    var deliveredListEmpty : TextView? = null

    var readListAdapter : UserMessageStatusAdapter? = null
    var deliveredListAdapter : UserMessageStatusAdapter? = null

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        message = rootView?.findViewById(R.id.message)
        readList = rootView?.findViewById(R.id.read_list)
        readListEmpty = rootView?.findViewById(R.id.read_no_users)
        deliveredList = rootView?.findViewById(R.id.delivered_list)
        deliveredListEmpty = rootView?.findViewById(R.id.delivered_no_users)


        // If arguments is null the id becomes -1. If the bundle exists but has no "id", getLong
        // returns 0.
        val id = arguments?.getLong("id") ?: -1L
        // The id is set before loadData, so the presenter loads this message and not an earlier
        // one.
        MessageDetailsPresenter.getInstance().setAudioMessageId(id);
        MessageDetailsPresenter.getInstance().loadData()
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_message_details
    }

    override fun initAdapters() {

        readListAdapter = UserMessageStatusAdapter(context)
        // Both lists get their own LinearLayoutManager, which uses the default vertical
        // orientation.
        readList?.layoutManager = (LinearLayoutManager(context))
        readList?.adapter = readListAdapter
        readList?.isNestedScrollingEnabled = false


        deliveredListAdapter = UserMessageStatusAdapter(context)
        deliveredList?.layoutManager = (LinearLayoutManager(context))
        deliveredList?.adapter = deliveredListAdapter
        deliveredList?.isNestedScrollingEnabled = false

    }

    override fun showAudioMessage(audioMessage: AudioMessage) {
        // A new Handler is bound to the main looper for each call. sendEmptyMessage(0) queues a
        // message, and handleMessage then runs this body on the main thread.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The listener sends play control to the PlayerRecordManager singleton. play
                // pauses any current playback before playing this message in the message view, and
                // it does not use startPoint.
                val listener : OnPlayAudioMessageListener = object : OnPlayAudioMessageListener {
                    override fun play(startPoint: Int) {
                        PlayerRecordManager.getInstance().pause()
                        PlayerRecordManager.getInstance().play(audioMessage, message)
                    }

                    override fun resume() {
                        PlayerRecordManager.getInstance().resume(message)
                    }

                    override fun pause() {
                        PlayerRecordManager.getInstance().pause()
                    }

                    override fun stop() {
                        PlayerRecordManager.getInstance().stop();
                    }

                }
                // Details mode and the play listener are set on the view item before setContent
                // receives the message.
                message?.setShownInDetails(true)
                message?.setOnPlayButtonListener(listener)
                message?.setViewForMessageDetails()
                message?.setContent(audioMessage, true, false, false, true, null)
            }
        }.sendEmptyMessage(0)
    }

    override fun showReadListUsers(users: ArrayList<UserMessageStatus>) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
               // With an empty list, only the "no users" text is shown. With a non-empty list, the
               // text is hidden and the users are appended to the adapter.
               if(users.isEmpty()) {
                   readListEmpty?.visibility = View.VISIBLE
                   readList?.visibility = View.GONE
               } else {
                   readListEmpty?.visibility = View.GONE
                   readList?.visibility = View.VISIBLE
                   readListAdapter?.setUsers(users)
               }
            }
        }.sendEmptyMessage(0)
    }

    override fun showDeliveredListUsers(users: ArrayList<UserMessageStatus>) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Same as the read list: an empty result swaps the list for its "no users" text.
                if(users.isEmpty()) {
                    deliveredListEmpty?.visibility = View.VISIBLE
                    deliveredList?.visibility = View.GONE
                } else {
                    deliveredListEmpty?.visibility = View.GONE
                    deliveredList?.visibility = View.VISIBLE
                    deliveredListAdapter?.setUsers(users)
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun attachViewToPresenter(id: String) {
        // The id passed in is handed on to the presenter together with this fragment, and
        // detachView uses the same id to remove it.
        MessageDetailsPresenter.getInstance().attachView(this, id)
    }

    override fun detachViewFromPresenter(id: String) {
        MessageDetailsPresenter.getInstance().detachView(id)
    }

    override fun showError(errorType: Int) {

    }

    override fun showMessage(messageType: Int) {

    }

    override fun showMessage(message: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The Toast is built and shown inside the main-looper handler, using the
                // fragment's current context.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }.sendEmptyMessage(0)
    }

    override fun showError(error: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        }.sendEmptyMessage(0)
    }
}
