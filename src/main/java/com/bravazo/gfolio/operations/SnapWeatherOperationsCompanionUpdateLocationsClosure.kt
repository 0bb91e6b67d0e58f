package com.bravazo.gfolio.operations

import android.view.View
import android.widget.ListView
import com.bravazo.gfolio.IProgress
import com.bravazo.gfolio.adapters.GeolocationAdapter
import com.bravazo.gfolio.data.Geolocation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SnapWeatherOperationsCompanionUpdateLocationsClosure(
    private val progress: IProgress,
    private val listview: ListView,
    private val filter: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val locations = AtomicReference<Array<Geolocation>?>()
        withContext(Dispatchers.IO, SnapWeatherOperationsCompanionUpdateLocationsClosure1x1(filter, locations))

        try {
            progress.stopProgress()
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
