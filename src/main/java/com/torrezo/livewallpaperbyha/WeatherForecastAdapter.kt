/*
 * Binds a list of DailyForecast values to rows. Each row shows its date and holds a nested
 * horizontal RecyclerView. That inner list is fed by a new HourlyForecastAdapter, which gets the
 * outer adapter's time formatter.
 */
package com.torrezo.livewallpaperbyha

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row a day: its date, then its 3-hour steps in a horizontal HourlyForecastAdapter list.
 */
class WeatherForecastAdapter(
    private val dailyForecasts: List<DailyForecast>
) : RecyclerView.Adapter<WeatherForecastAdapter.DailyViewHolder>() {

    /**
     * One formatter per adapter, shared by every hourly list, formatting times in the device's
     * default locale. It is only used from bind on the main thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_daily_forecast, parent, false)
        return DailyViewHolder(view)
    }

    override fun onBindViewHolder(holder: DailyViewHolder, position: Int) {
        holder.bind(dailyForecasts[position])
    }

    override fun getItemCount(): Int = dailyForecasts.size

    /**
     * Declared inner so that bind can hand the outer adapter's timeFormat to each hourly adapter.
     */
    inner class DailyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateText: TextView = itemView.findViewById(R.id.dateText)
        private val hourlyRecyclerView: RecyclerView = itemView.findViewById(R.id.hourlyRecyclerView)

        fun bind(dailyForecast: DailyForecast) {
            dateText.text = dailyForecast.date
            // A recycled row gets a fresh layout manager and adapter on every bind, so it never
            // keeps the previous day's steps.
            hourlyRecyclerView.layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            hourlyRecyclerView.adapter = HourlyForecastAdapter(dailyForecast.hourlyForecasts, timeFormat)
        }
    }
}
