/*
 * Shows a fixed list of forecast items in a RecyclerView, inflating one row per holder and filling
 * its time, temperature and condition text when a position is bound, with times formatted by the
 * caller-supplied date format.
 */
package com.torrezo.livewallpaperbyha

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date

class HourlyForecastAdapter(
    private val hourlyForecasts: List<ForecastItem>,
    private val timeFormat: SimpleDateFormat
) : RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HourlyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hourly_forecast, parent, false)
        return HourlyViewHolder(view)
    }

    override fun onBindViewHolder(holder: HourlyViewHolder, position: Int) {
        val forecast = hourlyForecasts[position]
        holder.bind(forecast)
    }

    override fun getItemCount(): Int = hourlyForecasts.size

    /**
     * Declared inner so bind can read the adapter's timeFormat.
     */
    inner class HourlyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val timeText: TextView = itemView.findViewById(R.id.timeText)
        private val tempText: TextView = itemView.findViewById(R.id.tempText)
        private val weatherText: TextView = itemView.findViewById(R.id.weatherText)

        fun bind(forecastItem: ForecastItem) {
            // Multiplies dt by 1000 because Date takes milliseconds since the epoch, so dt is read
            // as seconds.
            val time = Date(forecastItem.dt * 1000)
            timeText.text = timeFormat.format(time)
            // toInt truncates toward zero, so 21.8 shows as 21° and -0.5 as 0°.
            tempText.text = "${forecastItem.main.temp.toInt()}°"
            // If the weather list is empty or its first entry's main is null, the row shows Clear.
            weatherText.text = forecastItem.weather.firstOrNull()?.main ?: "Clear"
        }
    }
}
