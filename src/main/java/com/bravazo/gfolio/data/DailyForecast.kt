/*
 * Serializable per-day record that nests DailyTemps and an array of Weather entries alongside
 * plain numeric fields.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyForecast (
    val temp: DailyTemps,
    val humidity: Int,
    val weather: Array<Weather>,
    val speed: Float,
    val gust: Float,
    val deg: Int,
    val clouds: Int,
    val pop: Float
)
