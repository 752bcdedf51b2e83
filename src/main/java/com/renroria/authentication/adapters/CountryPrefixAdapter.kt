/*
 * Feeds a list of country prefixes into a RecyclerView, with one CountryPrefixItemView per row,
 * and reports a tapped row's CountryPrefix to the listener given at construction. setItems
 * replaces the adapter's own list and redraws every row. onBindViewHolder fills a row and installs
 * its click handler.
 */
package com.renroria.authentication.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.core.base.database.models.helpers.CountryPrefix
import com.renroria.authentication.views.CountryPrefixItemView

class CountryPrefixAdapter(private val context: Context?, private val onCountryPrefixSelectListener: OnCountryPrefixSelectListener?) : RecyclerView.Adapter<CountryPrefixAdapter.CountryPrefixViewHolder>() {
    /**
     * Owned by the adapter: setItems copies the caller's elements into it, so later changes to the
     * caller's list show up only after setItems is called again.
     */
    private val prefixes: ArrayList<CountryPrefix> = ArrayList()

    interface OnCountryPrefixSelectListener {
        fun onCountryPrefixSelect(countryPrefix: CountryPrefix)
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): CountryPrefixViewHolder {
        val view = CountryPrefixItemView(context)
        // Each row spans the full width and is only as tall as its content.
        view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        return CountryPrefixViewHolder(view)
    }

    override fun getItemCount(): Int {
        return prefixes.size
    }

    override fun onBindViewHolder(viewHolder: CountryPrefixViewHolder, position: Int) {
        viewHolder.view.setContent(prefixes[position])
        viewHolder.view.setOnClickListener {
            // Position is read at click time, not bind time, so a rebound holder reports its
            // current item; a row without a position (list just refreshed, row removed) ignores
            // the tap.
            val adapterPosition = viewHolder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION)
                onCountryPrefixSelectListener?.onCountryPrefixSelect(prefixes[adapterPosition])
        }
    }

    class CountryPrefixViewHolder(val view: CountryPrefixItemView) : RecyclerView.ViewHolder(view)

    fun setItems(prefixes: ArrayList<CountryPrefix>) {
        this.prefixes.clear()
        this.prefixes.addAll(prefixes)
        /**
         * No finer change notice is given, so every visible row is rebound, whatever changed.
         */
        notifyDataSetChanged()
    }
}
