// Stand-in for StorageChooser (com.codekidlabs.storagechooser): show() opens a plain dialog listing the folders
// under external storage; choosing one saves its path as "storage_chooser_path" in the given preferences (when
// actionSave is set) and calls the select listener. The other Builder options are accepted and ignored.
package com.codekidlabs.storagechooser

import android.app.Activity
import android.app.AlertDialog
import android.app.FragmentManager
import android.content.SharedPreferences
import android.os.Environment
import java.io.File

class StorageChooser private constructor(
    private val activity: Activity,
    private val preferences: SharedPreferences?,
    private val actionSave: Boolean
) {
    fun interface OnSelectListener {
        fun onSelect(path: String)
    }

    private var onSelectListener: OnSelectListener? = null

    fun setOnSelectListener(listener: OnSelectListener) {
        onSelectListener = listener
    }

    fun show() {
        val folders = Environment.getExternalStorageDirectory().listFiles { f: File -> f.isDirectory }
            .orEmpty().sortedBy { it.name }
        AlertDialog.Builder(activity)
            .setTitle("Select folder")
            .setItems(folders.map { it.name }.toTypedArray()) { _, which ->
                val path = folders[which].absolutePath
                if (actionSave) preferences?.edit()?.putString("storage_chooser_path", path)?.apply()
                onSelectListener?.onSelect(path)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    class Builder {
        private var activity: Activity? = null
        private var preferences: SharedPreferences? = null
        private var actionSave = false

        fun withActivity(activity: Activity) = apply { this.activity = activity }
        fun withFragmentManager(fragmentManager: FragmentManager) = this
        fun allowCustomPath(allow: Boolean) = this
        fun setType(type: String) = this
        fun actionSave(save: Boolean) = apply { actionSave = save }
        fun skipOverview(skip: Boolean) = this
        fun withPreference(preferences: SharedPreferences) = apply { this.preferences = preferences }
        fun withMemoryBar(show: Boolean) = this
        fun build() = StorageChooser(activity!!, preferences, actionSave)
    }
}
