/*
 * Binds the shared photo DAO to the backup_photo_list table and supplies its entity type. Every
 * read and write runs in PhotoDAO_Impl, which calls create for each cursor row and newArray to
 * type the result array, so rows of this table come back as BackupPhotoEntity.
 */
package com.zalvono.pssd.datasource.local.dao;

import androidx.room.RoomDatabase;

import com.zalvono.pssd.model.BackupPhotoEntity;

import java.util.Collections;
import java.util.List;

public final class BackupPhotoDAO_Impl extends PhotoDAO_Impl<BackupPhotoEntity> implements BackupPhotoDAO {
  public BackupPhotoDAO_Impl(RoomDatabase __db) {
    super(__db, "backup_photo_list");
  }

  @Override
  BackupPhotoEntity create(String folderID, String path, long fetchTime, String fileID,
      long modifiedTime, String name, String fileType, String versionID, String parentID) {
    return new BackupPhotoEntity(folderID, path, fetchTime, fileID, modifiedTime, name, fileType, versionID, parentID);
  }

  @Override
  BackupPhotoEntity[] newArray(int size) {
    return new BackupPhotoEntity[size];
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
