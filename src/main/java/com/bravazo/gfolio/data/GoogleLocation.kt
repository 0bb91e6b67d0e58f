/*
 * A latitude and longitude pair that kotlinx.serialization decodes from JSON.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLocation(
    val lat: Double,
    val lng: Double
)
