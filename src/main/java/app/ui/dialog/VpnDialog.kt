/*
 * Shows a dialog whose ok button opens VpnActivity with the AutoStart extra set to true and then
 * dismisses the dialog. Creating the view stores show_vpn_dialog as false in TApp.sp.
 */
package app.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

import com.syrato.freelanguage.R
import com.syrato.freelanguage.TApp
import com.syrato.freelanguage.ui.vpn.VpnActivity

class VpnDialog: DialogFragment() {

    override fun onStart() {
        super.onStart()
        // Clearing the decor background leaves only the inflated layout visible.
        dialog?.window?.decorView?.background = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            val intent = Intent(context, VpnActivity::class.java)
            intent.putExtra("AutoStart", true)
            startActivity(intent)
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The flag is written as soon as the view is created, whether or not the user taps ok.
        TApp.sp.edit().putBoolean("show_vpn_dialog", false).apply()
        return inflater.inflate(R.layout.dialog_vpn, container, false)
    }
}
