/*
 * Renders a list of option rows, each with an icon and a label taken from the same index of
 * moreImage and itemArray. Taps are reported to a BottomSheetClickListener together with the row's
 * position and holder.
 */
package com.melleria.instavideodownloader.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melleria.instavideodownloader.R

import java.util.ArrayList

/**
 * moreImage must be at least as long as itemArray, because the row count comes from itemArray and
 * a shorter icon array throws when an extra row is bound. listener may be null only if no row is
 * tapped, because the click handler dereferences it with !!.
 */
class MoreOptionItemAdapters(
    private val itemArray: ArrayList<String>,
    private val moreImage: IntArray,
    private val listener: BottomSheetClickListener?
) : RecyclerView.Adapter<MoreOptionItemAdapters.ViewHolder>() {

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(
            itemView
        ) {
        var moreOptionItem: TextView = itemView.findViewById(R.id.exo_item_name)
        var moreOptionImage: ImageView = itemView.findViewById(R.id.exo_right_tick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val list = LayoutInflater.from(parent.context)
            .inflate(R.layout.more_option_list_item, parent, false)
        return ViewHolder(list)
    }


    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        holder.moreOptionImage.setImageResource(moreImage[pos])
        holder.moreOptionItem.text = itemArray[pos]
        holder.itemView.setOnClickListener {
            listener!!.onclick(pos, holder)
        }
    }

    override fun getItemCount(): Int {
        return itemArray.size
    }

    interface BottomSheetClickListener {
        fun onclick(pos: Int, holder: MoreOptionItemAdapters.ViewHolder)
    }
}
