package com.torsania.di

import com.torsania.store.AccessTokenState
import com.torsania.store.AppInfoState
import com.torsania.store.AuthState
import com.torsania.store.EntityTextState
import com.torsania.store.EnvState
import com.torsania.store.PrefState
import com.torsania.store.ProfileEventState
import com.torsania.store.ProfileState
import com.torsania.store.ValueState

/**
 * Every property is created once, on first access to ServiceLocator, and that same instance is
 * shared by all callers.
 */
object ServiceLocator {
    val accountState = PrefState()
    val agreementState = EntityTextState()
    val appInfoState = AppInfoState()
    val mapProfileState = ProfileState()
    val checkedLocationState = ProfileEventState()
    val environmentState = EnvState()
    val soundConfigState = ValueState()
    val accessTokenState = AccessTokenState()
    val systemState = AuthState()
}
