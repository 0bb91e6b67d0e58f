/*
 * A weather condition's id, summary, description and icon code, decoded from JSON.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class Weather(
    val id: Int,
    val main: String,
    val description: String,
    val icon: String
)
