/*
 * Shows a vertical list of other apps, built from a fixed in-code list of three entries. Each
 * entry has a title, a package-style id and an image URL, and the entries are handed to
 * MoreAppAdapter. onCreate binds the RecyclerView first and then attaches the layout manager and
 * adapter.
 */
package com.melleria.instavideodownloader.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melleria.instavideodownloader.R
import com.melleria.instavideodownloader.adapters.MoreAppAdapter
import com.melleria.instavideodownloader.models.MoreAppsModel
import java.util.ArrayList

class MoreAppsActivity : AppCompatActivity() {
    //views
    private lateinit var moreAppRecycler: RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        // initViews must run first, because setRecyclerView reads the lateinit moreAppRecycler and
        // would throw if it were unassigned.
        initViews()
        setRecyclerView()
    }

    /**
     * Method for intializing the views
     */
    private fun initViews() {
        moreAppRecycler = findViewById(R.id.moreRecyclerView)
    }
    /**
     * Sets up the recyclerview with its layout manager and adapter
     */
    private fun setRecyclerView() {
        val list = getList()
        // The adapter receives the activity as its context together with the list.
        val moreAppAdapter = MoreAppAdapter(list,this@MoreAppsActivity)
        with(moreAppRecycler){
            layoutManager = LinearLayoutManager(this@MoreAppsActivity)
            // The list never changes after creation, so the RecyclerView can skip re-measuring
            // itself when items change.
            setHasFixedSize(true)
            adapter = moreAppAdapter
        }
    }

    /**
     * Method Returns the list of other apps
     */
    private fun getList(): ArrayList<MoreAppsModel> {
        // A fresh list is built on every call, and the order of the adds is the order shown on
        // screen.
        val list = ArrayList<MoreAppsModel>()
        list.add(
            MoreAppsModel(
                "Insta Story Saver Pro",
            "com.melleria.storysaverinsta",
                "https://lh3.googleusercontent.com/DKbnJdj2tzQbjzSdetAjVAfsxRjuV4ZXtmzaycDOdDz33yCUNa-U44ALGFq40eEjSg=s360"
            )
        )
        list.add(
            MoreAppsModel(
                    "Ethical Hacking: Beginner to Advance (Ad Free)",
                    "com.melleria.ethicalhacking",
                    "https://lh3.googleusercontent.com/sisfZSjoG7hx2tNlHUxAC0SUuL3Y8vRSxZa5bvyI4bQl0v7_lCxeM5Ic-UZk20af0gE=s360"
            )
        )
        list.add(
            MoreAppsModel(
                    "Whats Status Saver Pro (No Ads)",
            "com.melleria.statussaverpro",
                "https://lh3.googleusercontent.com/6moDeSzhUVeqvIAojvan6m4oKQfL-LfN2jpQSkOnt-y-q171ueEgCGauZZsOGb0-B-Y=s180-rw"
            )
        )
        return list
    }

}
