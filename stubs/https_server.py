"""Stand-in for the HTTPS servers the app reaches (see README): one server on 127.0.0.1:443 that
answers by the Host header. wallpaper-media.example serves the files under stubs/media by path;
anything else gets 404.
Usage: https_server.py CERT KEY"""
import http.server
import os
import ssl
import sys

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        path = self.path.split("?")[0].lstrip("/")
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
