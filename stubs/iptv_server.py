#!/usr/bin/env python3
"""Stand-in for the IPTV server that the app logs in to (the real one can't be had here).

A small HTTP server on loopback. It reads its users, channels, messages and version on offer from
the JSON data file given at start (again on every request, so a change to the file shows at once)
and serves:
  GET /api/login/canales.json?user=&pass=   {"canales": [...], "config_pin": ...}, 401 on bad login
  GET /api/login/mensajes.json?user=&pass=  {"mensajes": [next queued message]}, each handed out once
  GET /api/login/estado.json?user=&pass=    {"estado": ...}; unknown user or wrong password: eliminado
  GET /api/version.json                     the version on offer; its APK at /app/update.apk
  GET /live/<id>/index.m3u8, seg<n>.aac     a channel's HLS stream (AAC in ADTS); busy: 429
  GET /lista.json                           all channels as a plain JSON array (the auto-load URL)
Each request is logged on stdout with its X-Device-Id header.

Usage: python3 stubs/iptv_server.py PORT DATA_FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEGMENTS = 30          # segments of each stream
FRAMES_PER_SEGMENT = 86  # 1024-sample AAC frames at 44.1 kHz: about 2 s
delivered = set()      # (user, message text) already handed out


def adts_frame(payload_size=16):
    """One ADTS frame: AAC LC, 44.1 kHz, stereo, silent payload."""
    length = 7 + payload_size
    header = bytes([0xFF, 0xF1, 0x50, 0x80 | (length >> 11), (length >> 3) & 0xFF,
                    ((length & 7) << 5) | 0x1F, 0xFC])
    return header + bytes(payload_size)


SEGMENT = adts_frame() * FRAMES_PER_SEGMENT


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        # One write per line to the locked byte buffer: print() writes the text and its newline apart,
        # so two threads' lines could run together.
        sys.stdout.buffer.write(f"{self.command} {self.path} device={self.headers.get('X-Device-Id', '')}\n".encode())
        sys.stdout.buffer.flush()

    def send(self, status, body=b"", kind="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def channel_json(self, channel):
        base = f"http://{self.headers['Host']}"
        return {"id": channel["id"], "nombre": channel["nombre"], "categoria": channel.get("categoria", ""),
                "logo": channel.get("logo", ""), "url": f"{base}/live/{channel['id']}/index.m3u8"}

    def do_GET(self):
        with open(self.server.data_file, encoding="utf-8") as f:
            data = json.load(f)
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        channels = {c["id"]: c for c in data.get("channels", [])}
        user = next((u for u in data.get("users", []) if u["user"] == query.get("user")), None)
        logged_in = user is not None and user["pass"] == query.get("pass")

        if url.path == "/api/login/estado.json":
            return self.send(200, {"estado": user.get("estado", "activo") if logged_in else "eliminado"})
        if url.path in ("/api/login/canales.json", "/api/login/mensajes.json") and not logged_in:
            return self.send(401, {"error": "Usuario o contraseña incorrectos"})
        if url.path == "/api/login/canales.json":
            body = {"canales": [self.channel_json(channels[i]) for i in user.get("channels", []) if i in channels]}
            if user.get("config_pin"):
                body["config_pin"] = user["config_pin"]
            return self.send(200, body)
        if url.path == "/api/login/mensajes.json":
            pending = [m for m in user.get("mensajes", []) if (user["user"], m["texto"]) not in delivered]
            if pending:
                delivered.add((user["user"], pending[0]["texto"]))
            return self.send(200, {"mensajes": pending[:1]})
        if url.path == "/api/version.json":
            version = dict(data["version"])
            version["url"] = f"http://{self.headers['Host']}/app/update.apk"
            return self.send(200, version)
        if url.path == "/app/update.apk" and data["version"].get("apk_bytes", 0) > 0:
            return self.send(200, bytes(data["version"]["apk_bytes"]), "application/vnd.android.package-archive")
        if url.path == "/lista.json":
            return self.send(200, [self.channel_json(c) for c in data.get("channels", [])])
        if len(parts) == 3 and parts[0] == "live" and parts[1].isdigit() and int(parts[1]) in channels:
            if channels[int(parts[1])].get("busy"):
                return self.send(429, {"error": "busy"})
            if parts[2] == "index.m3u8":
                lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2", "#EXT-X-MEDIA-SEQUENCE:0"]
                for n in range(SEGMENTS):
                    lines += ["#EXTINF:2.0,", f"seg{n}.aac"]
                lines.append("#EXT-X-ENDLIST")
                return self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
            if parts[2].startswith("seg") and parts[2].endswith(".aac"):
                return self.send(200, SEGMENT, "audio/aac")
        self.send(404, {"error": "not found"})


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.data_file = sys.argv[2]
    print(f"IPTV stand-in on http://127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
