#!/usr/bin/env python3
"""Stand-in for the attendance upload server, which can't be had here (standard library only).

    python3 stubs/upload_server.py PORT DATA_DIR      (PORT 0 picks a free port)

Upload URL to enter on the status screen: http://127.0.0.1:PORT/api/attendance/events
- POST .../events         {source, meta, events[]}: keeps each event by eventId (a resend replaces it)
                          in DATA_DIR/events.json, writes each photoData to DATA_DIR/photos/ and answers
                          {"photos": {eventId: URL}}, where GET of that URL returns the photo.
- POST .../confirmations  {source, meta, confirmations[]}: sets status, reason, note, confirmedAt and
                          confirmedBy on the events it holds; answers {"updated": [those ids]}.
- GET /version.json       serves DATA_DIR/version.json (write it to publish an update); 404 without it.
A body it can't parse gets HTTP 400. One line is printed per request.
"""
import base64, json, os, re, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, data = int(sys.argv[1]), os.path.abspath(sys.argv[2])
photos_dir = os.path.join(data, "photos")
events_file = os.path.join(data, "events.json")
os.makedirs(photos_dir, exist_ok=True)
lock = threading.Lock()
events = json.load(open(events_file, encoding="utf-8")) if os.path.exists(events_file) else {}


def save():
    with open(events_file + ".tmp", "w", encoding="utf-8") as f:
        json.dump(events, f, ensure_ascii=False, indent=1)
    os.replace(events_file + ".tmp", events_file)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json", note=""):
        raw = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)
        print(f"{self.command} {self.path} -> {code} {note}".rstrip(), flush=True)

    def log_message(self, *args):
        pass

    def do_GET(self):
        path = self.path.split("?")[0]
        name = "version.json" if path == "/version.json" else None
        m = re.fullmatch(r"/photos/([\w.-]+)", path)
        file = os.path.join(data, name) if name else os.path.join(photos_dir, m.group(1)) if m else None
        if file and os.path.isfile(file):
            with open(file, "rb") as f:
                self.answer(200, f.read(), "application/json" if name else "image/jpeg")
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
            if path.endswith("/events"):
                items = body["events"]
            elif path.endswith("/confirmations"):
                items = body["confirmations"]
            else:
                return self.answer(404, {"error": "not found"})
            if not isinstance(items, list) or not all(isinstance(i, dict) and i.get("eventId") for i in items):
                raise ValueError("each item needs an eventId")
            # photoData is a data URL: data:image/jpeg;base64,...
            blobs = {i["eventId"]: base64.b64decode(i.pop("photoData").split("base64,", 1)[1], validate=True)
                     for i in items if str(i.get("photoData", "")).startswith("data:")}
        except (ValueError, KeyError, TypeError, IndexError) as e:
            return self.answer(400, {"error": f"bad body: {e}"})
        with lock:
            if path.endswith("/events"):
                photos = {}
                for ev in items:
                    eid = ev["eventId"]
                    if eid in blobs:
                        fname = re.sub(r"[^\w.-]", "_", eid) + ".jpg"
                        with open(os.path.join(photos_dir, fname), "wb") as f:
                            f.write(blobs[eid])
                        photos[eid] = ev["photoUrl"] = f"http://{self.headers.get('Host')}/photos/{fname}"
                    events[eid] = ev
                save()
                self.answer(200, {"photos": photos}, note=f"{len(items)} events, {len(photos)} photos")
            else:
                updated = []
                for c in items:
                    ev = events.get(c["eventId"])
                    if ev is not None:
                        ev.update({"confirmStatus": c.get("status", ""), "confirmReason": c.get("reason", ""),
                                   "confirmNote": c.get("note", ""), "confirmedAt": c.get("confirmedAt", 0),
                                   "confirmedBy": c.get("confirmedBy", "")})
                        updated.append(c["eventId"])
                save()
                self.answer(200, {"updated": updated}, note=f"{len(updated)} of {len(items)} updated")


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
print(f"listening on http://127.0.0.1:{server.server_port}/api/attendance/events data={data}", flush=True)
server.serve_forever()
