-- Stand-in rows for the wallpaper table (stubs/stand-ins.sh loads them after the schema).
-- Dates are relative to the load, so that Recent (newest modification), Hot (modified in the last
-- 30 days, by views a day since modification) and Popular (views a day since creation) give
-- different orders. For the "Mobil" rows:
--   Recent: Forest Dawn, Nebula, Night Skyline, Old Harbor
--   Hot:    Night Skyline (30/day), Forest Dawn (20), Nebula (10); Old Harbor is older than 30 days
--   Popular: Old Harbor (6/day), Night Skyline (5), Forest Dawn (0.2), Nebula (0.125)
-- Files are served by the media host stand-in from stubs/media/<path>.
DELETE FROM wallpaper;
INSERT INTO wallpaper (wallpaper_id_nr, wallpaper_name, category, wallpaper_preview, wallpaper_f,
    wallpaper_t, wallpaper_vt, date_color, date_posx, date_posy, date_size, clock_color, clock_posx,
    clock_posy, clock_size, layout, created_date, modification_date, viewed, downloads) VALUES
(1, 'Forest Dawn', 'Nature', 'wallpapers/forest-dawn/preview.png', 'wallpapers/forest-dawn/f.png',
    'wallpapers/forest-dawn/t.png', 'wallpapers/forest-dawn/vt.png', '#FFFFFFFF', 50, 40, 80,
    '#FFFFFFFF', 50, 25, 160, 'Mobil', UTC_TIMESTAMP() - INTERVAL 100 DAY, UTC_TIMESTAMP() - INTERVAL 1 DAY, 20, 3),
(2, 'Night Skyline', 'City', 'wallpapers/night-skyline/preview.png', 'wallpapers/night-skyline/f.png',
    'wallpapers/night-skyline/t.png', 'wallpapers/night-skyline/vt.png', '#FFFFFF00', 50, 40, 80,
    '#FFFFFF00', 50, 25, 160, 'Mobil', UTC_TIMESTAMP() - INTERVAL 60 DAY, UTC_TIMESTAMP() - INTERVAL 10 DAY, 300, 40),
(3, 'Nebula', 'Space', 'wallpapers/nebula/preview.png', 'wallpapers/nebula/f.png',
    'wallpapers/nebula/t.png', 'wallpapers/nebula/vt.png', '#FF00FFFF', 50, 40, 80,
    '#FF00FFFF', 50, 25, 160, 'Mobil', UTC_TIMESTAMP() - INTERVAL 400 DAY, UTC_TIMESTAMP() - INTERVAL 5 DAY, 50, 5),
(4, 'Old Harbor', 'City', 'wallpapers/old-harbor/preview.png', 'wallpapers/old-harbor/f.png',
    'wallpapers/old-harbor/t.png', 'wallpapers/old-harbor/vt.png', '#FFFFFFFF', 50, 40, 80,
    '#FFFFFFFF', 50, 25, 160, 'Mobil', UTC_TIMESTAMP() - INTERVAL 200 DAY, UTC_TIMESTAMP() - INTERVAL 90 DAY, 1200, 80),
(5, 'Mountain Lake', 'Nature', 'wallpapers/mountain-lake/preview.png', 'wallpapers/mountain-lake/f.png',
    'wallpapers/mountain-lake/t.png', 'wallpapers/mountain-lake/vt.png', '#FFFFFFFF', 50, 40, 80,
    '#FFFFFFFF', 50, 25, 200, 'Tablet', UTC_TIMESTAMP() - INTERVAL 20 DAY, UTC_TIMESTAMP() - INTERVAL 2 DAY, 100, 9),
(6, 'Orbit', 'Space', 'wallpapers/orbit/preview.png', 'wallpapers/orbit/f.png',
    'wallpapers/orbit/t.png', 'wallpapers/orbit/vt.png', '#FFFFFFFF', 50, 40, 80,
    '#FFFFFFFF', 50, 25, 200, 'Tablet', UTC_TIMESTAMP() - INTERVAL 300 DAY, UTC_TIMESTAMP() - INTERVAL 3 DAY, 30, 2);
