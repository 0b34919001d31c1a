/*
 * Keeps at most one pending schedule update per user in SharedPreferences, made up of a task key,
 * a finish time stored as a long, and a dirty property set. save keeps whichever entry has the
 * latest finish time. The two remove methods clear the whole entry when the stored task key or
 * dirty property set matches. isEmpty only tests whether a finish time is stored.
 */
package com.soldenix.clickmobile.marsupials.DAO

import android.content.Context
import android.content.SharedPreferences

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Security.Authentication

class ScheduleUpdateData {
    companion object {
        private const val KEY_FINISH = "f"
        private const val KEY_TASK_KEY = "tk"
        private const val KEY_DIRTY_PROPERTIES_SET = "dps"
    }

    /**
     * The file name includes the current user name and is resolved on every call, so after a user
     * switch each method reads and writes that user's own store.
     */
    private fun getSp(): SharedPreferences {
        return ClickMobileApplication.getAppContext().getSharedPreferences(
                "ScheduleUpdate_${Authentication.getInstance().currentUserName}",
                Context.MODE_PRIVATE
        )
    }

    fun save(taskKey: Int, assignmentFinish: String, dirtyPropertySet: Int) {
        val assignmentFinishTime = TimeUtils.convertDAOObjectDateString(
                ClickMobileApplication.getAppContext(),
                assignmentFinish
        )

        // A later finish replaces the stored entry, while an equal or earlier one is ignored. For
        // example, with 1000 stored, a save at 900 is dropped and a save at 1200 overwrites all
        // three keys.
        if (isEmpty() || assignmentFinishTime > getFinish()) {
            with(getSp().edit()) {
                putInt(KEY_TASK_KEY, taskKey)
                putLong(KEY_FINISH, assignmentFinishTime)
                putInt(KEY_DIRTY_PROPERTIES_SET, dirtyPropertySet)
                apply()
            }
        }
    }

    fun clear() {
        with(getSp().edit()) {
            clear()
            apply()
        }
    }

    fun isEmpty(): Boolean {
        return !getSp().contains(KEY_FINISH)
    }

    private fun getFinish(): Long {
        return getSp().getLong(KEY_FINISH, 0)
    }

    fun getTaskKey(): Int? {
        val key = getSp().getInt(KEY_TASK_KEY, 0)
        // A stored 0, or a missing key, both come back as null.
        return if (key == 0) null else key
    }

    fun removeByKey(taskKey: Int) {
        if (!isEmpty()) {
            // A missing task key compares as 0, so removeByKey(0) clears an entry that has no task
            // key. removeByDirtyPropertySet below behaves the same way.
            val currentTaskKey = getTaskKey() ?: 0
            if (currentTaskKey == taskKey) {
                clear()
            }
        }
    }

    fun getDirtyPropertySet(): Int? {
        val key = getSp().getInt(KEY_DIRTY_PROPERTIES_SET, 0)
        return if (key == 0) null else key
    }

    fun removeByDirtyPropertySet(dirtyPropertySet: Int) {
        if (!isEmpty()) {
            val currentTaskKey = getDirtyPropertySet() ?: 0
            if (currentTaskKey == dirtyPropertySet) {
                clear()
            }
        }
    }
}
