#!/usr/bin/env python3
"""Stand-in for the analytics collector behind AnalyticsClient.Configuration's endpoint, which can't
be had here. It listens on loopback HTTP and takes event batches as EventTransport sends them: a POST
whose Authorization isn't "Bearer <write key>" gets 401, a body that isn't JSON with an "events"
array gets 400; otherwise each event with the fields the client writes is appended to the events
file (one JSON object a line) and counted as accepted, any other as rejected, and the answer is 202
with {"accepted": N, "rejected": M}.

Usage: python3 collector.py PORT WRITE_KEY EVENTS_FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {"event_id": str, "event_name": str, "app_id": str, "timestamp": str, "properties": dict, "context": dict}


def complete(event):
    return isinstance(event, dict) and all(isinstance(event.get(name), kind) for name, kind in FIELDS.items())


class Collector(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Authorization") != "Bearer " + self.server.write_key:
            return self.answer(401, {"error": "unauthorized"})
        try:
            events = json.loads(body)["events"]
            assert isinstance(events, list)
        except (ValueError, KeyError, TypeError, AssertionError):
            return self.answer(400, {"error": "a JSON object with an events array is required"})
        accepted = [event for event in events if complete(event)]
        with open(self.server.events_file, "a", encoding="utf-8") as out:
            out.writelines(json.dumps(event, ensure_ascii=False) + "\n" for event in accepted)
        self.answer(202, {"accepted": len(accepted), "rejected": len(events) - len(accepted)})

    def answer(self, status, document):
        payload = json.dumps(document).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    port, write_key, events_file = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = ThreadingHTTPServer(("127.0.0.1", port), Collector)
    server.write_key, server.events_file = write_key, events_file
    print(f"Collector on http://127.0.0.1:{port}/ keeping events in {events_file}", flush=True)
    server.serve_forever()
