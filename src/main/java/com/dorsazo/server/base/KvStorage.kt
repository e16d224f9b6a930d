package com.dorsazo.server.base

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import ashy.earl.common.app.App
import ashy.earl.common.closure.Closure2
import ashy.earl.common.data.JsonParser
import ashy.earl.common.data.ParserUtil
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.RarTask
import ashy.earl.common.util.L

import com.dorsazo.server.base.util.nonstrict

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import org.json.JSONObject

/**
 * String values by key in a SQLite table of the app's own. Plain and Synced calls run on the
 * caller's thread under this object's lock, so they are safe on the db loop too; Async calls are
 * posted to the db loop. Saving null removes the key.
 */
class KvStorage private constructor(context: Context) {
    companion object {
        private const val TAG = "KvStorage"
        private const val DB_NAME = "kv_storage.db"
        private const val TABLE = "kv"

        private val SELF: KvStorage by lazy { KvStorage(App.getAppContext()) }

        @JvmStatic
        fun get(): KvStorage = SELF
    }

    /**
     * Turns a value into the stored string and back.
     */
    interface DataConvert<T> {
        fun toStr(data: T): String
        fun fromStr(str: String): T?
    }

    class JsonConvert<T>(private val parser: JsonParser<T>) : DataConvert<T> {
        override fun toStr(data: T): String = ParserUtil.toJson(data, parser).toString()
        override fun fromStr(str: String): T? = ParserUtil.parseObject(JSONObject(str), parser)
    }

    interface FirstCreateListener {
        fun onStorageFirstCreate()
    }

    private val mDbLoop = App.getDbLoop()
    // Set when this process created the table; cleared once the first-create listener ran.
    private var mFirstCreate = false
    private val mHelper = object : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE (key TEXT PRIMARY KEY, value TEXT)")
            mFirstCreate = true
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun <T> getConvert(serializer: KSerializer<T>): DataConvert<T> = object : DataConvert<T> {
        override fun toStr(data: T): String = Json.nonstrict.encodeToString(serializer, data)
        override fun fromStr(str: String): T? = Json.nonstrict.decodeFromString(serializer, str)
    }

    @Synchronized
    fun read(key: String): String? {
        mHelper.writableDatabase.query(TABLE, arrayOf("value"), "key=?", arrayOf(key), null, null, null).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    @Synchronized
    fun save(key: String, value: String?) {
        val db = mHelper.writableDatabase
        if (value == null) {
            db.delete(TABLE, "key=?", arrayOf(key))
        } else {
            val values = ContentValues()
            values.put("key", key)
            values.put("value", value)
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * A stored string the convert can't read gives null, as a missing key does.
     */
    fun <T> readData(key: String, convert: DataConvert<T>): T? {
        val str = read(key) ?: return null
        return try {
            convert.fromStr(str)
        } catch (e: Throwable) {
            L.w("kv", e, "%s~ can't read %s", TAG, key)
            null
        }
    }

    fun <T> readDataSynced(key: String, convert: DataConvert<T>): T? = readData(key, convert)

    /**
     * The callback gets (data, error) on the calling thread's loop.
     */
    fun <T> readDataAsync(key: String, convert: DataConvert<T>, callback: Closure2<*, T?, Throwable, *>) {
        mDbLoop.postTask(RarTask(KotlinClosure0 { readData(key, convert) }, callback))
    }

    fun <T> saveData(key: String, convert: DataConvert<T>, data: T?) {
        save(key, if (data == null) null else convert.toStr(data))
    }

    fun <T> saveDataSynced(key: String, convert: DataConvert<T>, data: T?) = saveData(key, convert, data)

    /**
     * A non-null callback gets (true, error) on the calling thread's loop once saved.
     */
    fun <T> saveDataAsync(key: String, convert: DataConvert<T>, data: T?, callback: Closure2<*, Boolean, Throwable, *>?) {
        val task = KotlinClosure0 {
            saveData(key, convert, data)
            true
        }
        mDbLoop.postTask(if (callback == null) task else RarTask(task, callback))
    }

    fun saveAsync(key: String, value: String) {
        mDbLoop.postTask(KotlinClosure0 { save(key, value) })
    }

    @Synchronized
    fun removeKeysSynced(vararg keys: String) {
        for (key in keys) {
            save(key, null)
        }
    }

    fun removeKeysAsync(vararg keys: String) {
        mDbLoop.postTask(KotlinClosure0 { removeKeysSynced(*keys) })
    }

    /**
     * The listener runs once, on the db loop, if this process created the storage, whether it was
     * opened before or after this call.
     */
    fun setupFirstCreateListener(listener: FirstCreateListener) {
        mDbLoop.postTask(KotlinClosure0 { notifyFirstCreate(listener) })
    }

    private fun notifyFirstCreate(listener: FirstCreateListener) {
        synchronized(this) {
            mHelper.writableDatabase
            if (!mFirstCreate) return
            mFirstCreate = false
        }
        listener.onStorageFirstCreate()
    }
}
