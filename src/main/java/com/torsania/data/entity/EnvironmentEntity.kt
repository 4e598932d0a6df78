/*
 * Environment name plus four entry Urls, all kept as mutable vars.
 */
package com.torsania.data.entity

import io.ktor.http.Url

data class EnvironmentEntity(
    var name: String,
    var appEntry: Url,
    var staticEntry: Url,
    var bondsEntry: Url,
    var siteEntry: Url
)
