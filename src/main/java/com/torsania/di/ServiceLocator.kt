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
    val accountUseCase = PrefState()
    val agreementUseCase = EntityTextState()
    val appInfoUseCase = AppInfoState()
    val fcmUseCase = ProfileState()
    val errorReporterUseCase = ProfileEventState()
    val environmentUseCase = EnvState()
    val geoLocationUseCase = ValueState()
    val mapUseCase = AccessTokenState()
    val mediaConfigUseCase = AuthState()
}
