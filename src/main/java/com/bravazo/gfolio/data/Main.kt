/*
 * Temperatures, pressure and humidity of a weather reading, decoded from JSON by name.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class Main(
    val temp: Float,
    val feels_like: Float,
    val temp_min: Float,
    val temp_max: Float,
    val pressure: Int,
    val humidity: Int
)
