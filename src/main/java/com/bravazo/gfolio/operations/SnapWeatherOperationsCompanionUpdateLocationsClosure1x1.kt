package com.bravazo.gfolio.operations

import com.bravazo.gfolio.data.Geolocation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class SnapWeatherOperationsCompanionUpdateLocationsClosure1x1(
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
