/*
 * Shows every filter from FilterTypes.LIST_FILTERS as a FilterViewItem row. The row matching the
 * value given to selectFilter is marked checked, and filters that FilterTypes reports as not
 * unlocked are drawn disabled. A tap only forwards the filter id to the listener. The highlight
 * moves only when selectFilter is called afterwards.
 */
package com.renroria.chat.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import com.core.base.utils.filters.FilterTypes
import com.renroria.chat.interfaces.OnFilterItemSelectListener
import com.renroria.chat.utils.FilterIconUtils
import com.renroria.chat.views.FilterViewItem

class FiltersAdapter(val context: Context?,
                     private val onFilterItemSelectListener: OnFilterItemSelectListener?):
        RecyclerView.Adapter<FiltersAdapter.FilterViewHolder>() {
    private var filters: ArrayList<Int> = ArrayList()
    /**
     * Starts at 0, so a filter whose id equals 0 shows as checked until selectFilter is first
     * called.
     */
    private var checkedFilter: Int = 0

    init {
        filters.addAll(FilterTypes.LIST_FILTERS)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // The context may be null; it is passed straight to the view, and FilterIconUtils then
        // returns no icon.
        val filterView = FilterViewItem(context)
        filterView.layoutParams = ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        return FilterViewHolder(filterView)
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    fun selectFilter(filter: Int) {
        checkedFilter = filter
        // Rebinds every row, because both the previously checked row and the newly checked row
        // must be redrawn.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: FilterViewHolder, position: Int) {
        val filter = filters[viewHolder.adapterPosition]
        viewHolder.setContent(filter,
                filter == checkedFilter,
                !FilterTypes.isFilterUnlocked(filter),
                FilterIconUtils.getFilterIcon(context, filter))

        // Replaced on each bind, so a recycled view reports the filter it currently shows rather
        // than an earlier one.
        viewHolder.view.setOnClickListener {
            onFilterItemSelectListener?.onFilterSelect(filter)
        }
    }

    class FilterViewHolder(val view: FilterViewItem) : RecyclerView.ViewHolder(view) {

        fun setContent(filter: Int, checked: Boolean, disabled: Boolean,
                       filterIcon: Drawable?) {
            view.setContent(filter, checked, disabled, filterIcon)
        }
    }
}
