/*
 * Creates one instance of each store state on first access to the object and keeps it for the
 * process. Every caller that reads a field, such as accountState, gets the same shared object, so
 * a change made through one caller is seen by all the others.
 */
package com.torsania.di

import com.torsania.store.AccessTokenState
import com.torsania.store.AccountState
import com.torsania.store.AgreementState
import com.torsania.store.AppInfoState
import com.torsania.store.CheckedLocationState
import com.torsania.store.EnvState
import com.torsania.store.MapProfileState
import com.torsania.store.SoundConfigState
import com.torsania.store.SystemState

object ServiceLocator {
    val accountState = AccountState()
    val agreementState = AgreementState()
    val appInfoState = AppInfoState()
    val mapProfileState = MapProfileState()
    val checkedLocationState = CheckedLocationState()
    val environmentState = EnvState()
    val soundConfigState = SoundConfigState()
    val accessTokenState = AccessTokenState()
    val systemState = SystemState()
}
