/*
 * Declares the Retrofit calls for current weather, forecast and place search. Each call returns a
 * Response, so callers read isSuccessful and the body instead of catching HTTP errors.
 */
package com.torrezo.livewallpaperbyha

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * OpenWeatherMap's endpoints, relative to the base URL SettingsActivity gives Retrofit.
 */
interface WeatherApiService {
    @GET("data/2.5/weather")
    suspend fun getCurrentWeather(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("appid") apiKey: String
    ): Response<CurrentWeatherResponse>

    @GET("data/2.5/forecast")
    suspend fun getForecast(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("appid") apiKey: String
    ): Response<ForecastResponse>

    /**
     * limit defaults to 5. apiKey comes after that default, so callers must pass it by name.
     */
    @GET("geo/1.0/direct")
    suspend fun findLocationByName(
        @Query("q") query: String,
        @Query("limit") limit: Int = 5,
        @Query("appid") apiKey: String
    ): Response<List<GeoResponse>>
}
