/*
 * Holds a private list of environments and, separately, the current one; setEnvs leaves current
 * unchanged, and setEnv leaves the list unchanged.
 */
package com.torsania.store

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.util.LiveValue

class EnvState {
    private var envs: LiveValue<List<EnvironmentEntity>> = LiveValue()
    var current: LiveValue<EnvironmentEntity> = LiveValue()
        private set

    fun setEnvs(envs: List<EnvironmentEntity>){
        this.envs.update(envs)
    }

    fun setEnv(env: EnvironmentEntity) {
        this.current.update(env)
    }
}
