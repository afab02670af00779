/*
 * A bottom-sheet dialog fragment whose content is the `bottom_sheet` layout. `onCreateView`
 * inflates that layout, keeps it in `rootView` and returns it.
 */
package ir.jalnomex.mp3cutter.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ir.jalnomex.mp3cutter.R

class BottomNavigationDrawerFragment(var reffererTitle: String = "") : BottomSheetDialogFragment() {
    /**
     * Set only in `onCreateView`; reading it earlier throws because it is lateinit.
     */
    internal lateinit var rootView: View
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.bottom_sheet, container, false)
        return rootView
    }
}
