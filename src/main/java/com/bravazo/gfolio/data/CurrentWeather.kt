/*
 * Serializable current-weather record of weather entries, main readings and wind.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class CurrentWeather constructor(val weather: Array<Weather>, val main: Main, val wind: Wind )
