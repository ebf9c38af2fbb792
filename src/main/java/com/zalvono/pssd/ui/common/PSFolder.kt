/*
 * Folder variant that supplies its own item. The other fields take PSFile's defaults.
 */
package com.zalvono.pssd.ui.common

import com.zalvono.pssd.model.FileModel

class PSFolder (
    override val item: FileModel
): PSFile()
