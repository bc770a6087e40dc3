/*
 * Wraps the DAO in suspend functions that move each call onto Dispatchers.IO, so callers can use
 * them from the main thread. Recording an open inserts a row and then trims the table back to a
 * maximum count by deleting the oldest rows. The other methods pass straight through to the
 * matching DAO call. One instance is shared through getInstance.
 */
package com.dalvero.myedit.db.history

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件打开历史管理器
 * 提供高级功能，如自动记录文件打开历史
 */
class FileOpenHistoryManager private constructor(private val context: Context) {

    /**
     * The same DAO singleton that any other getInstance caller receives.
     */
    private val dao = FileOpenHistoryDao.getInstance(context)

    /**
     * 记录文件打开事件
     * @param filePath 文件路径
     * @param maxHistoryCount 最大保留历史记录数
     * @return 新插入记录的ID
     */
    suspend fun recordFileOpen(filePath: String, maxHistoryCount: Int = MAX_HISTORY_COUNT): Long {
        return withContext(Dispatchers.IO) {
            // 插入新记录
            val id = dao.insert(FileOpenHistory.create(filePath))

            // 维护历史记录数量
            val count = dao.getCount()
            // Only the excess is removed: with a max of 100 and a count of 103, the three rows
            // with the smallest open_time are deleted.
            if (count > maxHistoryCount) {
                deleteOldestHistories(count - maxHistoryCount)
            }

            // The insert's id is returned whether or not trimming ran.
            id
        }
    }

    /**
     * 获取所有文件打开历史
     */
    suspend fun getAllHistory(): List<FileOpenHistory> {
        return withContext(Dispatchers.IO) {
            dao.getAll()
        }
    }

    /**
     * 获取最近打开的文件历史
     * @param limit 要获取的记录数量
     */
    suspend fun getRecentHistory(limit: Int = 20): List<FileOpenHistory> {
        return withContext(Dispatchers.IO) {
            // With the default of 20, at most the 20 newest rows are returned.
            dao.getRecent(limit)
        }
    }

    /**
     * 根据文件路径获取文件打开历史
     */
    suspend fun getHistoryByFilePath(filePath: String): List<FileOpenHistory> {
        return withContext(Dispatchers.IO) {
            dao.getByFilePath(filePath)
        }
    }

    /**
     * 删除一条历史记录
     */
    suspend fun deleteHistoryById(id: Long): Int {
        return withContext(Dispatchers.IO) {
            dao.deleteById(id)
        }
    }

    /**
     * 删除指定文件的所有历史记录
     */
    suspend fun deleteHistoryByFilePath(filePath: String): Int {
        return withContext(Dispatchers.IO) {
            dao.deleteByFilePath(filePath)
        }
    }

    /**
     * 清除所有历史记录
     */
    suspend fun clearAllHistory(): Int {
        return withContext(Dispatchers.IO) {
            dao.deleteAll()
        }
    }

    /**
     * 删除指定天数之前的旧历史
     * @param daysAgo 保留最近N天的记录
     */
    suspend fun deleteOldHistory(daysAgo: Int): Int {
        return withContext(Dispatchers.IO) {
            // The cutoff is in milliseconds: daysAgo 7 subtracts 7 × 86,400,000 = 604,800,000 ms
            // from now, and rows opened before it are deleted.
            val timeLimit = System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000L
            dao.deleteOlderThan(timeLimit)
        }
    }

    /**
     * 获取历史记录总数
     */
    suspend fun getHistoryCount(): Int {
        return withContext(Dispatchers.IO) {
            dao.getCount()
        }
    }

    /**
     * 删除最旧的N条历史记录
     * @param count 要删除的记录数量
     */
    private suspend fun deleteOldestHistories(count: Int): Int {
        // When called from recordFileOpen this already runs on IO, so the dispatcher stays the
        // same.
        return withContext(Dispatchers.IO) {
            dao.deleteOldestN(count)
        }
    }

    /**
     * MAX_HISTORY_COUNT is the default cap that recordFileOpen applies.
     */
    companion object {
        /**
         * 默认最大历史记录数量
         */
        const val MAX_HISTORY_COUNT = 100

        @Volatile
        private var INSTANCE: FileOpenHistoryManager? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): FileOpenHistoryManager {
            // Returns the cached instance when it is set; otherwise it builds one from
            // applicationContext under the companion's lock.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FileOpenHistoryManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
