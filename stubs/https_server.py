"""Stand-in for the HTTPS servers the app reaches (see README): one server on 127.0.0.1:443 that
answers by the Host header. wallpaper-media.example serves the files under stubs/media by path;
api.openweathermap.org answers the geocoding, current-weather and forecast calls from the city
table stubs/cities.json (a missing appid gets 401, as the real API does); anything else gets 404.
Usage: https_server.py CERT KEY"""
import http.server
import json
import math
import os
import ssl
import sys
import time
import urllib.parse

STUBS = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(STUBS, "media")
with open(os.path.join(STUBS, "cities.json")) as f:
    CITIES = json.load(f)
# The stand-in's weather: each city has its own, changing every 3-hour step.
CONDITIONS = ["Clear", "Clouds", "Rain", "Snow", "Thunderstorm", "Mist"]


def nearest(query):
    lat, lon = float(query["lat"][0]), float(query["lon"][0])
    return min(CITIES, key=lambda c: math.hypot(c["lat"] - lat, c["lon"] - lon))


def weather(city, step):
    index = (CITIES.index(city) + step) % len(CONDITIONS)
    return {"main": {"temp": 273.15 + 5 + index * 2}, "weather": [{"main": CONDITIONS[index]}]}


def openweathermap(path, query):
    if "appid" not in query:
        return 401, {"cod": 401, "message": "Invalid API key."}
    if path == "geo/1.0/direct":
        name = query.get("q", [""])[0].lower()
        limit = int(query.get("limit", ["5"])[0])
        return 200, [c for c in CITIES if c["name"].lower().startswith(name)][:limit]
    if path == "data/2.5/weather":
        city = nearest(query)
        return 200, dict(weather(city, 0), name=city["name"], coord={"lat": city["lat"], "lon": city["lon"]})
    if path == "data/2.5/forecast":
        city = nearest(query)
        start = int(time.time()) // 10800 * 10800 + 10800
        steps = [dict(weather(city, i), dt=start + i * 10800) for i in range(40)]
        return 200, {"list": steps, "city": {"name": city["name"], "sunrise": start, "sunset": start + 36000}}
    return 404, {"cod": 404, "message": "not found"}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        path = self.path.split("?")[0].lstrip("/")
        if host == "api.openweathermap.org":
            status, body = openweathermap(path, urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query))
            return self.send(status, json.dumps(body).encode(), "application/json")
        file = os.path.normpath(os.path.join(MEDIA, path))
        if host == "wallpaper-media.example" and file.startswith(MEDIA + os.sep) and os.path.isfile(file):
            with open(file, "rb") as f:
                self.send(200, f.read(), "image/png" if file.endswith(".png") else "application/octet-stream")
        else:
            self.send(404, b"not found", "text/plain")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
