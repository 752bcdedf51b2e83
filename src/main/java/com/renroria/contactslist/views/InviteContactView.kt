/*
 * A panel for composing an invitation to a contact. Construction inflates the layout and adds a
 * watcher that puts an error on the input when the message is blank. setContent fills in the
 * title, the message and the invite link, and attaches the close and send handlers. Send and close
 * have no handlers until setContent runs. On send, the typed text and the link are joined and
 * passed to OnSendListener, and an event is then tracked. Close only hides the panel by setting
 * its own visibility to GONE.
 */
package com.renroria.contactslist.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.core.base.utils.auth.UserAuth
import com.renroria.R
import com.renroria.base.utils.Tracker

class InviteContactView : ConstraintLayout {
    /**
     * These are lateinit because init assigns them, and every constructor calls init.
     */
    private lateinit var inviteContactTitle: TextView
    private lateinit var close: ImageView
    private lateinit var messageInputWrapper: TextInputLayout
    private lateinit var messageInput: TextInputEditText
    private lateinit var send: Button
    private lateinit var inviteLinkText: TextView

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.invite_contact_view, this)
        inviteContactTitle = findViewById(R.id.invite_contact_title)
        close = findViewById(R.id.close)
        messageInputWrapper = findViewById(R.id.message_input_wrapper)
        messageInput = findViewById(R.id.message_input)
        send = findViewById(R.id.send)
        inviteLinkText = findViewById(R.id.invite_link)
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // A null, empty or whitespace-only message gets an error, built by inserting the
            // message_input label into input_required. Any other text clears the error.
            override fun afterTextChanged(text: Editable?) {
                if (text.isNullOrBlank()) {
                    messageInputWrapper.error = context.getString(
                        R.string.input_required,
                        context.getString(R.string.message_input)
                    )
                } else {
                    messageInputWrapper.error = null
                }
            }
        })
    }

    fun setContent(
        contactName: String,
        message: String?,
        sendListener: OnSendListener
    ) {
        var message = message
        inviteContactTitle.text = context.getString(R.string.invite_contact, contactName)
        // A null message falls back to the template string. A caller-supplied empty string is kept
        // as it is.
        if (message == null && context != null) {
            message = context.getString(R.string.invite_message_template)
        }
        messageInput.setText(message)
        // setText above fires the watcher, which can set an error for blank text. Clearing it here
        // means a freshly filled panel starts without an error.
        messageInputWrapper.error = null
        // The link is the invite_link resource, formatted with the logged-in user's server id as
        // text.
        val inviteLink = context.getString(
            R.string.invite_link,
            UserAuth.getInstance().loggedUser.userServerId.toString()
        )
        inviteLinkText.text = inviteLink
        // setOnClickListener replaces any earlier listener, so each setContent call rebinds both
        // buttons.
        close.setOnClickListener { visibility = View.GONE }
        send.setOnClickListener {
            // For example, the text "Join me" and link L produce "Join me L".
            sendListener.onSend(messageInput.text.toString() + " " + inviteLink)
            Tracker.trackEvent("invite_contact")
        }
    }

    /**
     * Receives the final text, the message followed by the invite link.
     */
    interface OnSendListener {
        fun onSend(message: String)
    }
}
