/*
 * Groups an account id and screen name with its AccessToken.
 */
package com.torsania.external.resource.net

data class Account(val id: String, val screenName: String, val token: AccessToken)
