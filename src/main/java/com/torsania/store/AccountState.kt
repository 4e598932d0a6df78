package com.torsania.store

import com.torsania.data.entity.AccountEntity
import com.torsania.util.LiveValue

/**
 * Holds the account entity; account is a val, so observers always see the same LiveValue.
 */
class AccountState {
    val account = LiveValue<AccountEntity>()
    fun setAccount(account: AccountEntity){
        this.account.update(account)
    }
}
