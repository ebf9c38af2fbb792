/*
 * Shows the local folders offered for backup, one row per path from the view model's list, with a
 * checkbox that mirrors the manager's selected set. Ticking a box sends the path and its new state
 * to the view model, which updates the selection. A bind carrying the checked payload refreshes
 * only the checkbox; any other bind redraws the whole row. Until setupProvider is called, the list
 * reads as empty.
 */
package com.zalvono.pssd.old.folder.chooser

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.pssd.R
import com.zalvono.pssd.databinding.ItemPhotoBackupFolderSelectorBinding
import com.zalvono.pssd.util.Utils
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.util.PBUtils

class LocalBackupFolderChooseAdapter(
    private val localBackupChooseManager: LocalBackupChooseManager
) : RecyclerView.Adapter<LocalBackupFolderChooseAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemPhotoBackupFolderSelectorBinding) : RecyclerView.ViewHolder(binding.root)

    private var provider: LocalBackupFolderChooseViewModel? = null

    /**
     * The list is read afresh on every access, so the count and the rows follow the LiveData's
     * latest value; the adapter still has to be notified when that value changes.
     */
    private val items: List<String>
        get() = provider?.sourceItemListLiveData?.value.orEmpty()

    fun setupProvider(provider: LocalBackupFolderChooseViewModel) {
        this.provider = provider
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPhotoBackupFolderSelectorBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folderPath = items[position]
        val mediaPath = MediaPathHelper.fromCustomizedPath(folderPath)
        // Only paths under DCIM count; the DCIM root itself is not indented.
        val isDcimSubfolder = PBUtils.isDCIMPath(folderPath) && folderPath != PBUtils.getDCIMPath()
        with(holder.binding) {
            btExpend.visibility = View.GONE
            count.visibility = View.GONE
            // DCIM subfolders are indented below the DCIM root.
            subfolderSpace.layoutParams.width = if (isDcimSubfolder) btExpend.layoutParams.width else 0
            title.text = Utils.getFolderName(mediaPath.relativePath)
            // The volume label is chosen by whether the path lies in primary storage.
            volumeName.setText(if (mediaPath.isInPrimaryStorage()) R.string.internal_storage else R.string.sdcard)
            path.text = mediaPath.relativePath
            // performClick toggles the view first, so the listener reads the new state.
            check.setOnClickListener { provider?.setChecked(folderPath, check.isChecked) }
        }
        // The checked state comes from the manager's set, which setChecked in the view model
        // updates.
        bindChecked(holder, folderPath)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A payload bind only resets the checkbox, keeping the texts and click listener from the
        // last full bind.
        if (payloads.contains(PAYLOAD_SET_CHECKED)) {
            bindChecked(holder, items[position])
        } else {
            onBindViewHolder(holder, position)
        }
    }

    private fun bindChecked(holder: ViewHolder, folderPath: String) {
        holder.binding.check.isChecked = localBackupChooseManager.selectFolderSet.contains(folderPath)
    }

    companion object {
        private const val PAYLOAD_SET_CHECKED = "payload_set_checked"
    }
}
