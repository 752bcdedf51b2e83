/*
 * Callback that asks the host screen to set the conversation title for a group or a single chat.
 */
package com.renroria.chat.interfaces;

public interface OnChangeActivityViewListener {
    void onSetConversationTitle(boolean isGroup, String name);
}
