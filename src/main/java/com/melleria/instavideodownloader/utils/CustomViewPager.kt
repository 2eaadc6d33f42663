/*
 * A ViewPager that catches any exception thrown while deciding touch interception. It prints the
 * exception and returns false, so the touch is not intercepted.
 */
package com.melleria.instavideodownloader.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}
    constructor(context: Context?) : super(context!!) {}

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }
}
