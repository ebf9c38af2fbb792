/*
 * Binds the shared photo DAO to the all_photo_list table and supplies its entity type. Every query
 * and write runs in PhotoDAO_Impl, which calls create once per cursor row and newArray to type the
 * returned array, so rows of this table come back as AllPhotoEntity.
 */
package com.zalvono.pssd.datasource.local.dao;

import androidx.room.RoomDatabase;

import com.zalvono.pssd.model.AllPhotoEntity;

import java.util.Collections;
import java.util.List;

public final class AllPhotoDAO_Impl extends PhotoDAO_Impl<AllPhotoEntity> implements AllPhotoDAO {
  public AllPhotoDAO_Impl(RoomDatabase __db) {
    super(__db, "all_photo_list");
  }

  @Override
  AllPhotoEntity create(String folderID, String path, long fetchTime, String fileID,
      long modifiedTime, String name, String fileType, String versionID, String parentID) {
    return new AllPhotoEntity(folderID, path, fetchTime, fileID, modifiedTime, name, fileType, versionID, parentID);
  }

  @Override
  AllPhotoEntity[] newArray(int size) {
    return new AllPhotoEntity[size];
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
