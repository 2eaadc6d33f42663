/*
 * Lists other apps in a RecyclerView, one row per MoreAppsModel, showing its name and an icon that
 * Glide loads from imageUrl with a placeholder drawable until it arrives. Tapping a row passes the
 * model's appId and the adapter's context to Helpers.rateUs.
 */
package com.melleria.instavideodownloader.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.models.MoreAppsModel
import com.melleria.instavideodownloader.utils.Helpers

import java.util.ArrayList

class MoreAppAdapter( private val appLists: ArrayList<MoreAppsModel>, val context: Context ): RecyclerView.Adapter<MoreAppAdapter.ViewHolder>() {
    /**
     * Both views are found once and asserted non-null, so more_apps_items must define both ids.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
      val appIcon = v.findViewById<ImageView>(R.id.more_app_image)!!
        val appName = v.findViewById<TextView>(R.id.more_app_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val moreApps = LayoutInflater.from(parent.context).inflate(R.layout.more_apps_items, parent, false)
        return ViewHolder(moreApps)
    }

    override fun getItemCount(): Int {
        return appLists.size
    }

    /**
     * Any exception thrown while binding is logged under the MoreApp tag and shown as a short
     * toast instead of crashing the list; the row may then be left only partly filled.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {

            val moreApps = appLists[position]
            holder.appName.text = moreApps.name
            Glide.with(context).load(moreApps.imageUrl).placeholder(R.drawable.ic_place_holder)
                .into(holder.appIcon)

            holder.itemView.setOnClickListener {
                Helpers.rateUs(context, moreApps.appId)
            }
        }catch (e: Exception){
            Log.e("MoreApp", "onBindViewHolder: ",e )
            Toast.makeText(context, "Error occur! Please try again ", Toast.LENGTH_SHORT).show()
        }
    }//on bind end
}//adapter end
