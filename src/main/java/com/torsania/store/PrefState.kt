package com.torsania.store

import com.torsania.data.entity.AccountEntity
import com.torsania.util.LiveValue

/**
 * Holds the account entity; pref is a val, so observers always see the same LiveValue.
 */
class PrefState {
    val pref = LiveValue<AccountEntity>()
    fun setPref(pref: AccountEntity){
        this.pref.update(pref)
    }
}
