/*
 * Binds a list of DatabaseWallpaper items to cells that show each item's preview picture and
 * report taps through onItemClick. The adapter keeps its own mutable copy of the list, which
 * updateWallpapers replaces wholesale. Binding asks WallpaperRepository for a cached preview file
 * and decodes it directly. Without one it loads previewUrl through Glide with shared options, and
 * a missing or undecodable image ends on the launcher background drawable.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File

class WallpaperAdapter(
    private val context: Context,
    wallpapers: List<DatabaseWallpaper>,
    private val wallpaperRepository: WallpaperRepository,
    private val onItemClick: (DatabaseWallpaper) -> Unit
) : RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>() {

    companion object {
        private const val TAG = "WallpaperAdapter"
    }

    /**
     * toMutableList copies the constructor list, so later changes to the caller's list don't reach
     * the adapter.
     */
    private val wallpapers: MutableList<DatabaseWallpaper> = wallpapers.toMutableList()

    /**
     * Shared by every Glide load: it caches source and resized images on disk, crops to fill the
     * cell, and shows the launcher background while loading or on failure.
     */
    private val glideOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()
        .placeholder(R.drawable.ic_launcher_background)
        .error(R.drawable.ic_launcher_background)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wallpaper, parent, false)
        return WallpaperViewHolder(view)
    }

    override fun onBindViewHolder(holder: WallpaperViewHolder, position: Int) {
        val wallpaper = wallpapers[position]
        holder.bind(wallpaper)

        // The listener captures the item bound here, so a recycled holder reports its newest item,
        // not an earlier one.
        holder.itemView.setOnClickListener {
            onItemClick(wallpaper)
        }
    }

    override fun getItemCount(): Int = wallpapers.size

    fun updateWallpapers(newWallpapers: List<DatabaseWallpaper>) {
        wallpapers.clear()
        wallpapers.addAll(newWallpapers)
        // Replacing the whole list gives no item positions to animate, so every visible cell
        // rebinds.
        notifyDataSetChanged()
    }

    inner class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.wallpaperImageViewItem)

        fun bind(wallpaper: DatabaseWallpaper) {
            // Try to load from cache first, fall back to URL if not available
            val cachedFile = wallpaperRepository.getCachedPreviewImage(wallpaper)
            // A returned file may no longer exist on disk, so existence is checked before
            // decoding.
            if (cachedFile != null && cachedFile.exists()) {
                loadFromFile(cachedFile)
            } else {
                loadFromUrl(wallpaper.previewUrl)
            }
        }

        private fun loadFromFile(file: File) {
            // A request that a recycled holder started for its previous item would land later
            // and overwrite this one's picture.
            Glide.with(context).clear(imageView)
            try {
                // Decodes the full-size file on the calling thread, without Glide's scaling or
                // caching.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                } else {
                    // decodeFile returns null for unreadable or non-image files; the empty URL
                    // makes loadFromUrl show the placeholder drawable.
                    loadFromUrl("") // fall back to placeholder
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading cached image: ${e.message}", e)
                loadFromUrl("") // fall back to placeholder
            }
        }

        private fun loadFromUrl(url: String) {
            if (url.isNotEmpty()) {
                Glide.with(context)
                    .load(url)
                    .apply(glideOptions)
                    .into(imageView)
            } else {
                // Empty URLs skip Glide and set the placeholder directly.
                imageView.setImageResource(R.drawable.ic_launcher_background)
            }
        }
    }
}
