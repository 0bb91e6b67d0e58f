/*
 * Feeds a list widget one row per Geolocation, labelled with a city name plus an optional state
 * and a country. Item ids are just row positions.
 */
package com.bravazo.gfolio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.bravazo.gfolio.R
import com.bravazo.gfolio.data.Geolocation
import com.bravazo.gfolio.operations.SnapWeatherOperations

class GeolocationAdapter(parent: Context, locations: Array<Geolocation>) : BaseAdapter() {
	private val mParent = parent
	private val mLocations = locations

	override fun getCount(): Int {
		return mLocations.size
	}

	override fun getItem(position: Int): Any {
		return mLocations[position]
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	/**
	 * Inflates a new row on every call and never reuses v. The row's tag holds its Geolocation, so
	 * the location can be read back from the view.
	 */
	override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
		val li = mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val result = li.inflate(R.layout.geochoice, null)
		val location = mLocations[position]
		val text = result.findViewById<TextView>(R.id.text)
		val city = SnapWeatherOperations.cityName(location)
		// For example, city Austin, state TX and country US give "Austin, TX US", and with no
		// state "Austin US".
		if (location.state != null)
			text.text = city + ", " + location.state + " " + location.country
		else
			text.text = city + " " + location.country
		result.tag = location
		return result
	}
}
