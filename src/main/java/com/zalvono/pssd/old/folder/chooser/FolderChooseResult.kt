package com.zalvono.pssd.old.folder.chooser

//
// Backup folder settings
//
class FolderChooseResult(
    val selectFolderSet: HashSet<String> = HashSet(),
    val isDCIMSelected: Boolean = false
)
