/*
 * Fragment with one button that opens the system screen for granting access to all files. The
 * click starts that settings activity under a fixed request code. When a result with that code
 * comes back, the fragment asks UI to pop the activity's back stack, whatever the result code and
 * data were.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.R

class StoragePermissionsFragment(): Fragment(), View.OnClickListener {

    private var allFilesAccessBtn: Button? = null;

    /**
     * Request code that lets onActivityResult match the returned result to this button's request.
     */
    private val ACCESS_ALL_FILES_PERMISSION = 1


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.storage_permissions_fragment, container, false)
        allFilesAccessBtn = v.findViewById(R.id.all_files_permission)
        allFilesAccessBtn?.setOnClickListener(this)

        activity?.setTitle(R.string.app_name)
        return v
    }

    override fun onStart() {

        super.onStart()

        allFilesAccessBtn?.let {
            // A null transformation method shows the button text exactly as written, dropping any
            // transformation the theme applies, such as all caps.
            it.transformationMethod = null
        }

        activity?.setTitle(getString(R.string.app_name))
    }


    override fun onClick(v: View?) {
        v?.let {
            when (it.getId()) {
                R.id.all_files_permission -> {

                        startActivityForResult(
                            Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                            ,
                            ACCESS_ALL_FILES_PERMISSION
                        )
                    }

                }
            }
        }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACCESS_ALL_FILES_PERMISSION) {
                activity?.let {
                    UI.getInstance().popBackStack(it.supportFragmentManager)
                }
        }
    }

}
