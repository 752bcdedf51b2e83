/*
 * Defines three string keys for contacts, phone and user id.
 */
package com.core.base.utils

object ContactsConstants {
        const val TAG_CONTACTS = "contacts"
        const val TAG_CONTACT_PHONE = "phone"
        const val TAG_CONTACT_USER_ID = "id"
}
