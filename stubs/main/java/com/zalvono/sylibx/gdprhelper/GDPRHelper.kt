// Plain stand-in for the maker's privacy and usage-data agreement: a plain dialog asks once, the
// choice is stored in SharedPreferences, and nothing counts as agreed until the user agrees.
package com.zalvono.sylibx.gdprhelper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zalvono.pssd.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AgreementInfo internal constructor(private val agreed: Boolean, val isAgreeUdc: Boolean) {
    fun isAgreed() = agreed
}

class AppType private constructor(@StringRes internal val nameRes: Int) {
    companion object {
        @JvmStatic
        fun global(@StringRes nameRes: Int) = AppType(nameRes)
    }
}

object GDPRStrings {
    fun getUdcOptionTitle(context: Context, appName: String): String =
        context.getString(R.string.lib_gdpr_udc_option_title, appName)
}

object GDPRHelper {
    interface Callbacks {
        fun onGDPRAgreed(fromDialog: Boolean, info: AgreementInfo, bundle: Bundle?)
    }

    private const val TAG = "gdpr_agreement"
    private const val KEY_AGREED = "agreed"
    private const val KEY_UDC = "agree_udc"
    private val agreedInfo = PublishSubject.create<AgreementInfo>()
    internal lateinit var appType: AppType
    internal lateinit var udcProvider: (Context?) -> Boolean
    private lateinit var udcResultMapper: (Boolean) -> Boolean

    fun init(
        context: Context,
        appType: AppType,
        udcEnabled: Boolean,
        udcProvider: (Context?) -> Boolean,
        udcResultMapper: (Boolean) -> Boolean,
    ) {
        this.appType = appType
        this.udcProvider = udcProvider
        this.udcResultMapper = udcResultMapper
    }

    // The stand-in never asks again after an update.
    fun setShowDialogAfterUpdate(show: Boolean) {}

    private fun prefs(context: Context) = context.getSharedPreferences("gdpr_helper", Context.MODE_PRIVATE)

    fun setUdcStatus(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_UDC, enabled).apply()
    }

    fun getAgreementInfo(context: Context): AgreementInfo =
        prefs(context).let { AgreementInfo(it.getBoolean(KEY_AGREED, false), it.getBoolean(KEY_UDC, false)) }

    fun getAgreementInfoOnGdprAgreed(context: Context): Observable<AgreementInfo> =
        agreedInfo.startWith(Observable.fromCallable { getAgreementInfo(context) }).filter { it.isAgreed() }

    fun checkAgreement(activity: FragmentActivity, fm: FragmentManager, bundle: Bundle?) {
        val info = getAgreementInfo(activity)
        when {
            info.isAgreed() -> (activity as Callbacks).onGDPRAgreed(false, info, bundle)
            fm.findFragmentByTag(TAG) == null -> AgreementDialog().apply { arguments = bundle }.showNow(fm, TAG)
        }
    }

    internal fun agree(activity: FragmentActivity, udc: Boolean, bundle: Bundle?) {
        prefs(activity).edit().putBoolean(KEY_AGREED, true).putBoolean(KEY_UDC, udcResultMapper(udc)).apply()
        val info = getAgreementInfo(activity)
        agreedInfo.onNext(info)
        (activity as Callbacks).onGDPRAgreed(true, info, bundle)
    }
}

internal class AgreementDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val udc = CheckBox(context).apply {
            text = GDPRStrings.getUdcOptionTitle(context, context.getString(R.string.app_name))
            isChecked = GDPRHelper.udcProvider(context)
        }
        val udcDesc = context.getString(
            R.string.lib_gdpr_udc_option_desc,
            context.getString(GDPRHelper.appType.nameRes),
            context.getString(R.string.lib_gdpr_privacy_link),
        )
        isCancelable = false
        return AlertDialog.Builder(context)
            .setTitle(R.string.str_gdpr_tos_title)
            .setMessage(context.getString(R.string.str_gdpr_tos_content) + "\n\n" + udcDesc)
            .setView(udc)
            .setPositiveButton(R.string.str_gdpr_tos_btn_agree) { _, _ -> GDPRHelper.agree(requireActivity(), udc.isChecked, arguments) }
            // Without agreement the app can't go on: the asking screen closes and asks again next time.
            .setNegativeButton(R.string.lib_gdpr_decline) { _, _ -> requireActivity().finish() }
            .create()
    }
}
