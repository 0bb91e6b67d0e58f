package com.bravazo.gfolio.operations

import android.preference.PreferenceManager
import android.widget.TextView
import com.bravazo.gfolio.R
import com.bravazo.gfolio.data.WeatherForcasts
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SnapWeatherOperationsCompanionUpdateWeatherForecastsClosure(
    private val dayTexts: Array<TextView>,
    private val units: String,
    private val tempTexts: Array<TextView>,
    private val iconTexts: Array<TextView>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var forecastResult: WeatherForcasts? = null
        withContext(Dispatchers.IO) {
            try {
                val shared = PreferenceManager.getDefaultSharedPreferences(iconTexts[0].context)
                val lat = shared.getFloat("weatherLat", 0f)
                val lon = shared.getFloat("weatherLon", 0f)
                val forcasts = SnapWeatherOperations.forecasts(lat, lon, units)
                forecastResult = forcasts
            } catch (t: Throwable) {
                Bravazo.log("Dev - forecast failed", t)
            }
        }

        try {
            val shared = PreferenceManager.getDefaultSharedPreferences(dayTexts[0].context)
            val highAndLow = shared.getBoolean("weatherHighAndLow", false)
            val sdf = SimpleDateFormat("E")
            var date = Date()
            val unit = if (units == "imperial") {
                "°F"
            } else {
                "°C"
            }
            forecastResult?.let { forecasts ->
                for (i in forecasts.list.indices) {
                    val forecast = forecasts.list[i]
                    val high = "${forecast.temp.max.roundToInt()}${unit}"
                    if (highAndLow) {
                        tempTexts[i].text = "${high} / ${forecast.temp.min.roundToInt()}${unit}"
                    } else {
                        tempTexts[i].text = high
                    }
                    iconTexts[i].text = SnapWeatherOperations.weatherIcon(forecast.weather[0].icon, forecast.speed, forecast.clouds)
                    if (i == 0) {
                        dayTexts[0].text = dayTexts[0].context.resources.getText(R.string.today)
                    } else {
                        date = Date(date.time + 24 * 60 * 60 * 1000)
                        dayTexts[i].text = sdf.format(date)
                    }
                }
            }
        } catch (t: Throwable) {
            Bravazo.log("Forecast error", t)
        }
    }
}
