// Photo backup settings: the switch, the source mode, the upload conditions and the folder sets (customized paths).
package com.zalvono.syphotobackup.core;

import androidx.annotation.StringRes;
import com.zalvono.pssd.R;
import java.util.HashSet;
import java.util.Set;

public interface BackupSettings {
    boolean isBackupActivated();
    void setBackupActivated(boolean activated);
    BackupSourceMode getBackupSourceMode();
    void setBackupSourceMode(BackupSourceMode mode);
    boolean isUploadWifiOnly();
    void setUploadWifiOnly(boolean wifiOnly);
    boolean isUploadPhotoOnly();
    void setUploadPhotoOnly(boolean photoOnly);
    boolean isUploadChargeOnly();
    void setUploadChargeOnly(boolean chargeOnly);
    HashSet<String> getBackupCustomFolderSetExternal();
    void setBackupCustomFolderSetExternal(Set<String> folders);
    boolean isBackupCustomDCIMChecked();
    void setBackupCustomDCIMChecked(boolean checked);
    void refreshCurrentBackupFolderSet();
    Set<String> getBackupFolderSetExternal();
    Set<String> getAllExternalSourceSet();
    String getSelectionCustomDisplayString();
    String getSelectionCustomDisplayString(boolean isDCIMSelected, Set<String> folders);

    enum BackupSourceMode {
        DCIM(0, R.string.pb_source_dcim), ALL(1, R.string.pb_source_all), CUSTOM(2, R.string.pb_source_custom);

        public final int id;
        @StringRes public final int displayId;

        BackupSourceMode(int id, int displayId) {
            this.id = id;
            this.displayId = displayId;
        }

        public boolean isDCIM() { return this == DCIM; }
        public boolean isAll() { return this == ALL; }
        public boolean isCustom() { return this == CUSTOM; }

        public static BackupSourceMode fromId(int id) {
            for (BackupSourceMode mode : values()) if (mode.id == id) return mode;
            return CUSTOM;
        }
    }
}
