/*
 * Binds probe items to rows showing the URL text and the result text. Assigning a new item list
 * redraws every row.
 */
package com.solvilix.core.apm.network.detect

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import resources.R

/**
 * The rows of the network-detect screen: each probed URL with its time, its error, or its
 * waiting state.
 */
class NetworkDetectAdapter : RecyclerView.Adapter<NetworkDetectAdapter.Holder>() {

    /**
     * status is the fallback text while no result is set; reset clears error and time so the row
     * shows status again on a re-run.
     */
    class Item(val url: String, private val status: String) {
        var error: String? = null
        var costTime: Long? = null

        fun reset() {
            error = null
            costTime = null
        }

        /**
         * An error wins over a time, and a time wins over status. For example, error "timeout"
         * shows timeout; with no error, costTime 120 shows "120ms"; with neither, status shows.
         */
        val result: String
            get() = error ?: costTime?.let { "${it}ms" } ?: status
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val domain: TextView = view.findViewById(R.id.network_detect_domain)
        val result: TextView = view.findViewById(R.id.network_detect_result)
    }

    /**
     * Only assigning a new list notifies the view. Changing an Item's fields in place shows
     * nothing until the list is assigned again or a notify is sent.
     */
    var items: List<Item> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.biz_core_network_detect_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.domain.text = item.url
        holder.result.text = item.result
    }

    override fun getItemCount(): Int = items.size
}
