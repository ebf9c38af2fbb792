/*
 * Reconnect handling for backup: after the base behaviour, clears relay records and checks the
 * drive connection on an IO coroutine, then reports success or failure.
 */
package com.zalvono.pssd.lib.backup

import com.zalvono.pssd.datasource.AppLoginScope
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.syphotobackup.core.BackupCallbackHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PSSDBackupCallbackHandler(
    val pssdRepository: PSSDRepository
) : BackupCallbackHandler() {

    override fun doReconnect() {
        super.doReconnect()

        AppLoginScope.launch(Dispatchers.IO) {
            RelayUtil.clearAllRelayRecords()

            // The outcome arrives from that coroutine, after doReconnect has already returned.
            if (pssdRepository.checkConnectionFromBeeDrive()) {
                onReconnectSuccess()
            } else {
                onReconnectFailed()
            }
        }
    }
}
