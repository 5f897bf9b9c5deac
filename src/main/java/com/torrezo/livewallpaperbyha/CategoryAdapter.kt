/*
 * Lists each category with its count in a RecyclerView and sends a tapped row's category name to
 * the supplied callback. The map is copied into a name-sorted list once, at construction.
 * Positions index into that list, so row order is alphabetical whatever order the map had.
 */
package com.torrezo.livewallpaperbyha

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(private val categoryCounts: Map<String, Int>, private val onCategoryClick: (String) -> Unit) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * The sort is by name only, so counts do not affect order. For example, {"Sky"=2, "Art"=7}
     * becomes rows "Art", then "Sky".
     */
    private val sortedCategories = categoryCounts.toList().sortedBy { it.first }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryName: TextView = itemView.findViewById(R.id.categoryName)

        fun bind(category: String, count: Int, onCategoryClick: (String) -> Unit) {
            // Renders as the name followed by the count in parentheses, e.g. "Art (7)".
            categoryName.text = "$category ($count)"
            // The listener is replaced on each bind, so a recycled view reports the category it
            // currently shows.
            itemView.setOnClickListener { onCategoryClick(category) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val (category, count) = sortedCategories[position]
        holder.bind(category, count, onCategoryClick)
    }

    override fun getItemCount(): Int = categoryCounts.size
}
