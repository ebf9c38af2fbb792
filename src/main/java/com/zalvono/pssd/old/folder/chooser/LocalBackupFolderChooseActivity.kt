/*
 * Shows a screen where the user picks local folders as backup sources, listing the view model's
 * source items in a vertical RecyclerView with dividers. Launch options come in as intent extras
 * built by getIntent and are copied into the view model. The source mode reloads the list on every
 * resume. The view model drives the UI through two LiveData streams and an Rx subject: list
 * changes redraw the whole adapter, submit-state changes rebuild the options menu, and emitted
 * positions refresh single rows.
 */
package com.zalvono.pssd.old.folder.chooser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.pssd.R
import com.zalvono.pssd.databinding.ActivityPhotoBackupChooseSourceBinding
import com.zalvono.pssd.util.SchedulerProvider
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode.CUSTOM
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent

class LocalBackupFolderChooseActivity : AppCompatActivity(), KoinComponent {

    private lateinit var binding: ActivityPhotoBackupChooseSourceBinding
    /**
     * Obtained through Koin's viewModel(), so it outlives configuration changes and keeps the
     * flags and selection set in initViewModel.
     */
    private val mViewModel: LocalBackupFolderChooseViewModel by viewModel()
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Injected by Koin; it gets its data source from the view model in setupViews.
     */
    private val mAdapter : LocalBackupFolderChooseAdapter by inject()
    /**
     * Stays CUSTOM until initViewModel reads the mode extra.
     */
    private var backupSourceMode: BackupSourceMode = CUSTOM

    private var refreshAdapterPositionDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // finish() only schedules closing, so the rest of onCreate still runs for a restored
        // instance.
        terminateIfNotInSameProcess(savedInstanceState)

        initView()
        initViewModel()

        setupViews()

        mViewModel.sourceItemListLiveData.observe(this, Observer {
            mAdapter.notifyDataSetChanged()
        })

        // The value is cached in the view model before invalidateOptionsMenu, because
        // onPrepareOptionsMenu reads that cached field; repeated equal values skip the menu
        // rebuild.
        mViewModel.isEnableSubmitLiveData.observe(this, Observer { b ->
            if (b != mViewModel.isEnableSubmit) {
                mViewModel.isEnableSubmit = b!!
                invalidateOptionsMenu()
            }
        })

        // Results are observed on the UI scheduler so notifyItemChanged runs on the main thread;
        // the payload lets the adapter update only the checked state of that row. Disposed in
        // onDestroy.
        refreshAdapterPositionDisposable = mViewModel.refreshAdapterPositionSubject
                .subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe { position ->
                    mAdapter.notifyItemChanged(position!!, "payload_set_checked")
                }
    }

    private fun initView() {
        binding = ActivityPhotoBackupChooseSourceBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    private fun initViewModel() {
        // Only a false value is overwritten, so a true flag already held by the view model is
        // never reset by the intent; a missing extra gives false.
        if (!mViewModel.isKeptSelection) {
            mViewModel.isKeptSelection = intent.extras?.getBoolean(KEY_IS_KEPT_SELECTION, false) ?: false
        }

        if (!mViewModel.needAskAddSrcRule) {
            mViewModel.needAskAddSrcRule = intent.extras?.getBoolean(KEY_NEED_ASK_ADD_SRC_RULE, false) ?: false
        }

        // Without the extra, CUSTOM.id is used, so the mode falls back to CUSTOM.
        val id = intent.getIntExtra(
            KEY_BACKUP_SOURCE_MODE,
            CUSTOM.id
        )
        backupSourceMode = BackupSourceMode.fromId(
            id
        )
    }

    private fun setupViews() {
        // The app bar takes the top system-bar inset as padding and the list takes the bottom one,
        // keeping the other sides. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBar) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, insets.top, v.paddingRight, v.paddingBottom)
            windowInsets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.bottom)
            windowInsets
        }
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        mRecyclerView = binding.recyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val divideDrawable = ContextCompat.getDrawable(this, R.drawable.divider)

        // If the drawable cannot be loaded, the decoration keeps its default divider.
        if (divideDrawable != null) {
            dividerItemDecoration.setDrawable(divideDrawable)
        }
        mRecyclerView.addItemDecoration(dividerItemDecoration)
        // The provider is set before the adapter is attached, so the first bind already has data.
        mAdapter.setupProvider(mViewModel)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Runs after invalidateOptionsMenu and enables or disables both the action view and its inner
     * bt_done button together.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val doneMenu = menu?.findItem(R.id.action_done)
        val doneView = doneMenu?.actionView

        if (doneView != null) {
            doneView.isEnabled = mViewModel.isEnableSubmit
            doneView.findViewById<View>(R.id.bt_done)?.isEnabled = mViewModel.isEnableSubmit
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_photo_backup_settings, menu)

        val doneMenu = menu.findItem(R.id.action_done)
        val doneView = doneMenu?.actionView

        // A custom action view does not route clicks to onOptionsItemSelected, so the listener is
        // set on the view itself.
        doneView?.setOnClickListener {
            if (mViewModel.needAskAddSrcRule) {
                askAddSrcRule()
            } else {
                chooseFolderDone()
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume; results arrive through sourceItemListLiveData.
        mViewModel.listData(backupSourceMode)
    }

    override fun onDestroy() {
        refreshAdapterPositionDisposable?.dispose()

        super.onDestroy()
    }

    private fun askAddSrcRule() {
        // Only PROCEED completes the choice; any other outcome leaves the screen open.
        when (mViewModel.nextStep) {
            BackupRuleHelper.OpAfterChange.PROCEED -> {
                chooseFolderDone()
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun chooseFolderDone() {
        // With an empty selection the tap does nothing.
        if (mViewModel.isSelectFolderSetNotEmpty) {
            // The launching intent, with its extras, is returned as the result data.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    // A restored instance means the activity was recreated, so it is closed instead
    private fun terminateIfNotInSameProcess(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            finish()
        }
    }

    companion object {
        private const val KEY_IS_KEPT_SELECTION = "is_kept_selection"
        private const val KEY_NEED_ASK_ADD_SRC_RULE = "need_ask_add_src_policy"
        private const val KEY_BACKUP_SOURCE_MODE = "backup_source_mode"

        /**
         * The boolean extras are added only when true, because the reader defaults them to false.
         * The mode id is always stored.
         */
        fun getIntent(
            context: Context,
            isKeptSelection: Boolean = false,
            askAddSrcPolicy: Boolean = false,
            backupSourceMode: BackupSourceMode = CUSTOM
        ): Intent {
            val intent = Intent(context, LocalBackupFolderChooseActivity::class.java)

            if (isKeptSelection) {
                intent.putExtra(KEY_IS_KEPT_SELECTION, true)
            }

            if (askAddSrcPolicy) {
                intent.putExtra(KEY_NEED_ASK_ADD_SRC_RULE, true)
            }

            intent.putExtra(KEY_BACKUP_SOURCE_MODE, backupSourceMode.id)

            return intent
        }
    }
}
