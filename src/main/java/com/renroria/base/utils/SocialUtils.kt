/*
 * Provides social actions: a custom rate dialog and a share chooser for the profile link. The
 * dialog's three buttons route to the negative, neutral and positive rating handlers, and each
 * button dismisses the dialog afterwards. Each handler records a tracking event. The positive
 * handler opens this package's store listing only when the store flavor is "google", and falls
 * back to a web URL when no app handles the market link.
 */
package com.renroria.base.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.renroria.R

object SocialUtils {

    // store flavor this build is published to
    private const val STORE_FLAVOR = "google"

    fun showRateDialog(activity: Activity?) {
        if (activity != null) {
            val inflater = LayoutInflater.from(activity)
            val rateDialogView = inflater.inflate(R.layout.rate_app_dialog, null)
            val dialog = AlertDialog.Builder(activity).create()
            dialog?.setView(rateDialogView)
            // remove dialog background
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Showing the dialog first builds its view hierarchy, so the button lookups below can
            // find the inflated views.
            dialog?.show()

            // Each button runs its rating handler and then dismisses the dialog, so only one
            // choice is acted on per showing.
            val notEnoughTextView = dialog?.findViewById<TextView>(R.id.not_enough)
            notEnoughTextView?.setOnClickListener {
                negativeRate(activity)
                dialog.dismiss()
            }

            val notNowTextView = dialog?.findViewById<TextView>(R.id.not_now)
            notNowTextView?.setOnClickListener {
                neutralRate(activity)
                dialog.dismiss()
            }

            val rateTextView = dialog?.findViewById<TextView>(R.id.rate)
            rateTextView?.setOnClickListener {
                positiveRate(activity)
                dialog.dismiss()
            }
        }
    }

    fun shareProfile(context: Context?) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        val sendIntentBundle = Bundle()
        sendIntentBundle.putString(Intent.EXTRA_SUBJECT, "Add me now!")
        sendIntentBundle.putString(Intent.EXTRA_TEXT, generateProfileUrl())
        sendIntent.putExtras(sendIntentBundle)
        // With a null context the share intent is built but never started.
        context?.startActivity(Intent.createChooser(sendIntent,
                context.resources.getString(R.string.share_profile_using)))
    }


    private fun generateProfileUrl(): String {
        return "https://renroria.example/"
    }

    internal fun positiveRate(context: Context?) {
        if (context != null) {
            // Any flavor other than "google" yields no URI, so nothing is opened and no event is
            // tracked.
            val uri: Uri? = when (STORE_FLAVOR) {
                "google" -> Uri.parse("market://details?id=" + context.packageName)
                else -> null
            }

            if (uri != null) {
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store screen out of the back stack, while NEW_DOCUMENT
                // together with MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    context.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)))
                }
                // Tracked after whichever launch attempt ran, the market link or the web fallback.
                Tracker.trackEvent("positive_rating")
            }
        }
    }

    internal fun negativeRate(context: Context?) {
        Tracker.trackEvent("negative_rating")
        Toast.makeText(context, context?.getString(R.string.negative_rating_response), Toast.LENGTH_LONG).show()
    }

    internal fun neutralRate(context: Context?) {
        // Only records the event; there is no visible response, unlike the negative handler's
        // toast.
        Tracker.trackEvent("neutral_rating")
    }
}
