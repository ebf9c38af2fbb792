/*
 * Declares the operations every photo DAO must offer for its PhotoEntity type, so code can reach
 * each implementing table through one interface.
 */
package com.zalvono.pssd.datasource.local.dao

import com.zalvono.pssd.model.PhotoEntity

interface PhotoDAO<T : PhotoEntity> {
    suspend fun insert(vararg entity: T)
    suspend fun update(vararg entity: T)
    suspend fun delete(vararg entity: T)
    suspend fun delete(fileID: String)
    suspend fun delete(folderID: String, path: String)
    suspend fun deleteAll()
    suspend fun get(fileID: String): Array<T>
    suspend fun get(folderID: String, path: String): Array<T>
    suspend fun getAll(): Array<T>
}
