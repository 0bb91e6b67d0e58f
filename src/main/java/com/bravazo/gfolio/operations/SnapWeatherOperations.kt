/*
 * Fetches current weather, daily forecasts and place searches from OpenWeatherMap, and the device
 * position from Google's geolocation service. Every call goes through request and is decoded by
 * one Json instance. Network work runs on Dispatchers.IO, and view updates run in coroutines on a
 * scope bound to the main looper. The preferences weatherLat and weatherLon, written by
 * loadDefaultLocation, are read back by the current-weather and forecast updates. The update and
 * load entry points log failures instead of throwing them.
 */
package com.bravazo.gfolio.operations

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.bravazo.gfolio.IProgress
import com.bravazo.gfolio.R
import com.bravazo.gfolio.adapters.GeolocationAdapter
import com.bravazo.gfolio.data.CurrentWeather
import com.bravazo.gfolio.data.Geolocation
import com.bravazo.gfolio.data.GoogleGeolocation
import com.bravazo.gfolio.data.WeatherForcasts

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class SnapWeatherOperations {
	companion object {
		// OpenWeatherMap (current weather, daily forecast, geocoding) and Google geolocation hosts;
		// the system properties point them at another server (e.g. http://127.0.0.1:<port>)
		@JvmStatic
		var weatherBaseUrl: String = System.getProperty("fotofolio.weatherBaseUrl", "https://api.openweathermap.org")
		@JvmStatic
		var geolocationBaseUrl: String = System.getProperty("fotofolio.geolocationBaseUrl", "https://www.googleapis.com")

		private const val WEATHER_KEY = "OPENWEATHERMAP_API_KEY"
		private const val GOOGLE_KEY = "GOOGLE_API_KEY"

		/**
		 * ignoreUnknownKeys lets the data classes declare only the fields they read; without it,
		 * any extra key in an answer would make decoding throw.
		 */
		private val json = Json { ignoreUnknownKeys = true }
		// the UI thread, as Dispatchers.Main (kotlinx-coroutines-android) would give
		private val main = CoroutineScope(Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher())

		@JvmStatic
		fun updateCurrentWeather(units: String, icon: TextView, temp: TextView) {
			// Launched on the main scope, so the view writes below run on the UI thread; only the
			// preference read and the fetch move to IO.
			main.launch {
				var current: CurrentWeather? = null
				withContext(Dispatchers.IO) {
					try {
						val shared = PreferenceManager.getDefaultSharedPreferences(icon.context)
						// With no saved location both reads give 0, so the request asks for
						// latitude 0, longitude 0.
						current = currentWeather(shared.getFloat("weatherLat", 0f), shared.getFloat("weatherLon", 0f), units)
					} catch (t: Throwable) {
						Bravazo.log("Dev - current weather failed", t)
					}
				}
				current?.let {
					val unit = if (units == "imperial") "°F" else "°C"
					// Clouds are passed as 0, so the overcast variants never appear for the
					// current weather.
					icon.text = weatherIcon(it.weather[0].icon, it.wind.speed, 0)
					// roundToInt rounds halves upward, so 21.5 shows as 22°C; any units value
					// other than imperial shows °C.
					temp.text = "${it.main.temp.roundToInt()}${unit}"
				}
			}
		}

		@JvmStatic
		fun updateWeatherForecasts(units: String, days: Array<TextView>, icons: Array<TextView>, temps: Array<TextView>) {
			// The block object runs on the main scope; its own withContext moves only the fetch to
			// IO.
			main.launch(block = WeatherForecastsUpdate(days, units, temps, icons))
		}

		@JvmStatic
		fun updateLocations(filter: String, listview: ListView, progress: IProgress) {
			main.launch(block = LocationsUpdate(progress, listview, filter))
		}

		// Locates the device (Google geolocation) and names the place (reverse geocoding)
		@JvmStatic
		fun loadDefaultLocation(context: Context) {
			val appContext = context.applicationContext
			// Runs entirely on IO because no views are touched; the coroutine holds only the
			// application context, not the caller's context.
			main.launch(Dispatchers.IO) {
				try {
					val found = json.decodeFromString<GoogleGeolocation>(
						request("$geolocationBaseUrl/geolocation/v1/geolocate?key=$GOOGLE_KEY", "{\"considerIp\": true}"))
					val lat = found.location.lat
					val lon = found.location.lng
					val places = json.decodeFromString<Array<Geolocation>>(
						request("$weatherBaseUrl/geo/1.0/reverse?lat=$lat&lon=$lon&limit=1&appid=$WEATHER_KEY", null))
					val editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
					// Stored as floats because the weather updates read them back with getFloat.
					editor.putFloat("weatherLat", lat.toFloat())
					editor.putFloat("weatherLon", lon.toFloat())
					// With no place found, the coordinates are still saved and any earlier
					// weatherLocation name stays.
					if (places.isNotEmpty())
						editor.putString("weatherLocation", cityName(places[0]))
					editor.apply()
				} catch (t: Throwable) {
					Bravazo.log("Dev - default location failed", t)
				}
			}
		}

		// The place's name in the device language when the geocoder has it
		@JvmStatic
		fun cityName(location: Geolocation): String {
			// Without a local_names object the plain name is returned.
			val names = location.local_names ?: return location.name
			// Only these eleven languages are mapped; any other device language, or a mapped one
			// with no entry, falls back to name.
			val local = when (Locale.getDefault().language) {
				"cs" -> names.cs
				"de" -> names.de
				"en" -> names.en
				"fr" -> names.fr
				"es" -> names.es
				"it" -> names.it
				"nl" -> names.nl
				"ja" -> names.ja
				"pt" -> names.pt
				"ru" -> names.ru
				"sv" -> names.sv
				else -> null
			}
			return local ?: location.name
		}

		fun currentWeather(lat: Float, lon: Float, units: String): CurrentWeather {
			return json.decodeFromString(request("$weatherBaseUrl/data/2.5/weather?lat=$lat&lon=$lon&units=$units&appid=$WEATHER_KEY", null))
		}

		fun forecasts(lat: Float, lon: Float, units: String): WeatherForcasts {
			// cnt=4 asks for four days. The forecast views are indexed by the answer's list
			// positions, so each view array needs as many entries as days come back.
			return json.decodeFromString(request("$weatherBaseUrl/data/2.5/forecast/daily?lat=$lat&lon=$lon&cnt=4&units=$units&appid=$WEATHER_KEY", null))
		}

		fun locations(filter: String): Array<Geolocation> {
			// The filter is URL-encoded as UTF-8, so "São Paulo" becomes S%C3%A3o+Paulo; at most
			// five matches are asked for.
			val q = URLEncoder.encode(filter, "UTF-8")
			return json.decodeFromString(request("$weatherBaseUrl/geo/1.0/direct?q=$q&limit=5&appid=$WEATHER_KEY", null))
		}

		// OpenWeatherMap icon code (01d … 50n) to its glyph in the Weather Icons font (R.font.weathericons);
		// a strong wind gives the windy glyph, full cloud cover drops the sun or moon from rain, snow and storms
		fun weatherIcon(icon: String, speed: Float, clouds: Int): String {
			val night = icon.endsWith("n")
			// Speed from 10 counts as windy and clouds from 85 as overcast, so "10d" with speed 12
			// and clouds 90 takes the overcast and windy branch.
			val windy = speed >= 10f
			val overcast = clouds >= 85
			// Only the first two characters choose the condition; any other prefix gets the
			// fallback glyph.
			return when (icon.take(2)) {
				"01" -> if (night) (if (windy) "\uf021" else "\uf02e") else (if (windy) "\uf085" else "\uf00d")
				"02" -> if (night) (if (windy) "\uf023" else "\uf086") else (if (windy) "\uf001" else "\uf002")
				"03" -> if (windy) "\uf012" else "\uf041"
				"04" -> if (windy) "\uf012" else "\uf013"
				"09" -> "\uf01a"
				"10" -> if (overcast) (if (windy) "\uf018" else "\uf019") else if (night) (if (windy) "\uf027" else "\uf028") else (if (windy) "\uf007" else "\uf008")
				"11" -> if (overcast) "\uf01e" else if (night) "\uf02d" else "\uf010"
				"13" -> if (overcast) (if (windy) "\uf064" else "\uf01b") else if (night) "\uf02a" else "\uf00a"
				"50" -> if (night) "\uf04a" else "\uf003"
				else -> "\uf07b"
			}
		}

		// GET, or POST of a JSON body; the answer's text
		private fun request(url: String, body: String?): String {
			val connection = URL(url).openConnection() as HttpURLConnection
			try {
				// The method and doOutput must be set before the output stream is opened, so they
				// come before the write.
				if (body != null) {
					connection.requestMethod = "POST"
					connection.doOutput = true
					connection.setRequestProperty("Content-Type", "application/json")
					connection.outputStream.use { it.write(body.toByteArray()) }
				}
				// Any status other than 200 throws, so callers never decode an error body; a 401
				// gives "HTTP 401" followed by the url.
				if (connection.responseCode != HttpURLConnection.HTTP_OK)
					throw java.io.IOException("HTTP " + connection.responseCode + " " + url)
				return connection.inputStream.bufferedReader().use { it.readText() }
			} finally {
				// The connection is released whether the read succeeds or throws.
				connection.disconnect()
			}
		}
	}
}

/**
 * The forecast coroutine body, passed to launch as a suspend function object. It fetches on IO,
 * then fills the day, temperature and icon views on the launching thread.
 */
internal class WeatherForecastsUpdate(
	private val dayTexts: Array<TextView>,
	private val units: String,
	private val tempTexts: Array<TextView>,
	private val iconTexts: Array<TextView>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		var forecastResult: WeatherForcasts? = null
		withContext(Dispatchers.IO) {
			try {
				// The preferences are reached through the first icon view's context, so iconTexts
				// must not be empty.
				val shared = PreferenceManager.getDefaultSharedPreferences(iconTexts[0].context)
				val lat = shared.getFloat("weatherLat", 0f)
				val lon = shared.getFloat("weatherLon", 0f)
				forecastResult = SnapWeatherOperations.forecasts(lat, lon, units)
			} catch (t: Throwable) {
				Bravazo.log("Dev - forecast failed", t)
			}
		}

		try {
			val shared = PreferenceManager.getDefaultSharedPreferences(dayTexts[0].context)
			val highAndLow = shared.getBoolean("weatherHighAndLow", false)
			// "E" formats the short weekday name in the default locale, so a Tuesday shows as Tue.
			val sdf = SimpleDateFormat("E")
			var date = Date()
			val unit = if (units == "imperial") {
				"°F"
			} else {
				"°C"
			}
			// A failed fetch leaves forecastResult null, and then every view keeps its text.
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
					// Position 0 is labelled Today. Each later position adds 24 hours to the
					// running date, so positions 1, 2 and 3 name tomorrow and the two days after
					// it.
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

/**
 * The place-search coroutine body. The search runs on IO through LocationsLookup, which hands back
 * its result in the AtomicReference; then, on the launching thread, the progress stops and the
 * list is shown or hidden.
 */
internal class LocationsUpdate(
	private val progress: IProgress,
	private val listview: ListView,
	private val filter: String,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		val locations = AtomicReference<Array<Geolocation>?>()
		withContext(Dispatchers.IO, LocationsLookup(filter, locations))

		try {
			progress.stopProgress()
			// A null result means the lookup threw; an empty array still shows the list, with no
			// rows.
			if (locations.get() != null) {
				listview.visibility = View.VISIBLE
				listview.adapter =
					GeolocationAdapter(listview.context, locations.get()!!)
			} else {
				listview.visibility = View.GONE
			}
		} catch (t: Throwable) {
			Bravazo.log("updateLocations error", t)
		}
	}
}

/**
 * Stores the matches in the shared reference, or leaves it null when the lookup throws.
 */
internal class LocationsLookup(
	private val filter: String,
	private val locations: AtomicReference<Array<Geolocation>?>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		try {
			locations.set(SnapWeatherOperations.locations(filter))
		} catch (t: Throwable) {
			Bravazo.log("Dev - location lookup failed", t)
		}
	}
}
