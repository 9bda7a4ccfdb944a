package com.ea.easmarthome.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ea.easmarthome.objects.ListItem

/**
 * Shows the titles of items, a list that the caller may change in place before notifying.
 */
class ListAdapter(private val items: List<ListItem>) :
    RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    private var onItemClick: ((ListItem, Int) -> Unit)? = null

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setOnItemClick(onItemClick: (item: ListItem, position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.title
        holder.textView.setOnClickListener { onItemClick?.invoke(item, position) }
    }

    override fun getItemCount() = items.size
}
