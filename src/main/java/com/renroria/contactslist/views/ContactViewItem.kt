/*
 * A contact list row that inflates its layout once during construction, keeps references to its
 * child views, and on each bind shows either selection checkmarks or a chat/invite action for one
 * contact. setContent sets all four toggled views' visibility in every branch, so a reused row
 * never keeps state from an earlier contact.
 */
package com.renroria.contactslist.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.core.base.database.models.Contact
import com.renroria.R

class ContactViewItem : ConstraintLayout {
    var photo: TextView? = null
    var name: TextView? = null
    var phone: TextView? = null
    var invite: TextView? = null
    var startChat: LinearLayout? = null
    var selected: ImageView? = null
    var unselected: ImageView? = null

    constructor(context: Context) : super(context) {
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

    /**
     * Every constructor calls this. inflate attaches the layout to this view, so the findViewById
     * lookups search the inflated children. The fields stay nullable, and every later access uses
     * a safe call.
     */
    private fun init() {
        inflate(context, R.layout.contact_view_item, this)
        photo = findViewById(R.id.user_picture)
        name = findViewById(R.id.name)
        phone = findViewById(R.id.phone)
        invite = findViewById(R.id.invite)
        startChat = findViewById(R.id.start_chat)
        selected = findViewById(R.id.selected)
        unselected = findViewById(R.id.unselected)
    }

    fun setContent(
        contact: Contact,
        selectMode: Boolean,
        disable: Boolean
    ) {
        name?.text = contact.name
        // The avatar shows the first letter of the contact name
        photo?.text = contact.name.take(1)
        phone?.text = contact.phoneNumber
        // disable overrides selectMode. For example, selectMode=true with disable=true falls
        // through to the normal branch and shows chat or invite.
        if (selectMode && !disable) {
            startChat?.visibility = View.GONE
            invite?.visibility = View.GONE
            if (contact.selected) {
                selected?.visibility = View.VISIBLE
                unselected?.visibility = View.GONE
            } else {
                selected?.visibility = View.GONE
                unselected?.visibility = View.VISIBLE
            }
        } else {
            selected?.visibility = View.GONE
            unselected?.visibility = View.GONE
            // A contact with an attached user gets the chat action; one without gets the invite
            // action.
            if (contact.user != null) {
                startChat?.visibility = View.VISIBLE
                invite?.visibility = View.GONE
            } else {
                startChat?.visibility = View.GONE
                invite?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The listener covers the whole row, not a single child view.
     */
    fun setItemClickListener(onClickListener: OnClickListener?) {
        setOnClickListener(onClickListener)
    }
}
