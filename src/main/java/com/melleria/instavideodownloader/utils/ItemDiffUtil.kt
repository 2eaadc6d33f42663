/*
 * Lets DiffUtil compare two list snapshots, with equals deciding both item identity and content.
 */
package com.melleria.instavideodownloader.utils

import androidx.recyclerview.widget.DiffUtil

class ItemDiffUtil(private val oldList: ArrayList<Any>, private val newList: ArrayList<Any>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Because contents use the same test, items that match always count as unchanged.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
