package ru.pelvovan.app

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Хранилище view-model на сессию входа.
 *
 * Отвечает на вопрос, под каким [ViewModelStoreOwner] живёт сессия сейчас.
 * Сменился ключ (пользователь или роль) — хранилище очищается и создаётся заново.
 */
class SessionModels {

    private var store = ViewModelStore()
    private var key: String? = null

    /**
     * Владелец [ViewModelStore] под сессию [userId] в роли [role]. Сменился
     * любой из двух — старое хранилище очищается вместе со всеми view-model.
     */
    fun ownerFor(userId: String?, role: String): ViewModelStoreOwner {
        // Null and empty userId give the same key: role "coach" yields "|coach".
        val next = "${userId.orEmpty()}|$role"
        if (next != key) {
            store.clear()
            store = ViewModelStore()
            key = next
            pushSynced = false
        }
        // Captured so an owner keeps its own store after a later session switch replaces it.
        val owned = store
        return object : ViewModelStoreOwner { override val viewModelStore = owned }
    }

    /** Выполнена ли уже синхронизация push в рамках текущей сессии. */
    private var pushSynced = false

    /**
     * Первый ли это запрос синхронизации push за сессию. Сбрасывается при смене
     * сессии в [ownerFor] и в [clear].
     */
    fun claimPushSync(): Boolean {
        // There is no session before ownerFor or after clear, so nothing is claimed.
        if (key == null || pushSynced) return false
        pushSynced = true
        return true
    }

    /** Выход: хранилище очищается, ключ сессии сбрасывается. */
    fun clear() {
        store.clear()
        store = ViewModelStore()
        key = null
        pushSynced = false
    }
}
