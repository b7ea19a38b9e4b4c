#!/usr/bin/env python3
"""Replacement for the client service the SDK calls (configuration, remote attributes, privacy
regulation, consent, data requests) and for the Firebase Remote Config backend, on loopback.

It answers from the data files under data/ (data/<app id>/*.json for an app, data/*.json for the
Firebase project) and from what it was sent: a consent posted for an advertising id comes back in
that id's next regulation reply. The regulation is the one of the country it is told the device is
in, as a real server would tell from the request's address. It also serves the consent web package
(consent_package.html), the page the consent screens show, and the SmartAds configuration,
encrypted with AES-GCM under the app's key (data/<app id>/app_key.txt) as the SDK expects.
Runs on Debian's python3 with python3-cryptography.
Usage: server.py [--port 18080] [--data DIR] [--country US]
"""
import base64
import hashlib
import argparse
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from cryptography.hazmat.primitives.ciphers.aead import AESGCM

BASE = "/jogatina-client-service/mobile"
consents = {}       # (app id, advertising id) -> the consent last posted
data_requests = []  # every data export or delete request received


def load(data_dir, *path):
    file = os.path.join(data_dir, *path)
    if not os.path.isfile(file):
        return None
    with open(file, encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    data_dir = "."
    country = "US"

    def log_message(self, fmt, *args):
        sys.stderr.write("[stub server] %s\n" % (fmt % args))

    def reply(self, status, body, content_type="application/json"):
        payload = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def envelope(self, content):
        if content is None:
            return self.reply(200, {"callStatus": {"status": "SUCCESS_WITHOUT_CONTENT"}})
        self.reply(200, {"callStatus": {"status": "SUCCESS_WITH_CONTENT"}, "data": content})

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        path = urlparse(self.path).path
        m = re.fullmatch(r"/client-service/mobile/config/banner/v5/([^/]+)(?:/([0-9a-f]{40}))?", path)
        if m:
            return self.smartads_config(m.group(1), m.group(2))
        m = re.fullmatch(BASE + r"/config/APP_ENGINE/v1/([^/]+)", path)
        if m:
            return self.envelope(load(self.data_dir, m.group(1), "appengine_config.json"))
        m = re.fullmatch(BASE + r"/config/REMOTE_CONFIG/v1/([^/]+)", path)
        if m:
            attributes = load(self.data_dir, m.group(1), "remote_attributes.json")
            return self.envelope(None if not attributes else
                                 [{"key": k, "value": v} for k, v in attributes.items()])
        m = re.fullmatch(BASE + r"/regulation/v3/([^/]+)/([^/]+)/([^/]+)", path)
        if m:
            return self.regulation(m.group(1), self.headers.get("idfa"))
        if path == "/consent-package/index.html":
            with open(os.path.join(self.data_dir, "consent_package.html"), "rb") as f:
                return self.reply(200, f.read(), "text/html; charset=utf-8")
        if path == "/firebase/remote-config":
            return self.reply(200, {"entries": load(self.data_dir, "firebase_remote_config.json") or {}})
        self.reply(404, {"error": "not found"})

    def smartads_config(self, app_id, version_hash):
        """The versioned path names the Remote Config smartads_config_version by its SHA-1."""
        config = load(self.data_dir, app_id, "smartads_config.json")
        version = (load(self.data_dir, "firebase_remote_config.json") or {}).get("smartads_config_version", "")
        if config is None or (version_hash and version_hash != hashlib.sha1((version + app_id).encode()).hexdigest()):
            return self.reply(404, {"error": "no such configuration"})
        with open(os.path.join(self.data_dir, app_id, "app_key.txt")) as f:
            key = base64.b64decode(f.read().strip())
        app_version = parse_qs(urlparse(self.path).query).get("version", [""])[0]
        nonce = os.urandom(12)
        sealed = AESGCM(key).encrypt(nonce, json.dumps(config).encode(), ("%s_%s" % (app_id, app_version)).encode())
        self.reply(200, base64.b64encode(nonce + sealed), "text/plain")

    def regulation(self, app_id, advertising_id):
        regulations = load(self.data_dir, app_id, "regulation.json")
        if regulations is None:
            return self.reply(404, {"error": "unknown app"})
        regulation = regulations.get(self.country, regulations["default"])
        if regulation.get("package"):
            url = regulation["package"]["url"].replace("{host}", "http://" + self.headers.get("Host", ""))
            regulation["package"] = dict(regulation["package"], url=url)
        regulation["consentResponse"] = consents.get((app_id, advertising_id))
        self.reply(200, {"countryRegulation": regulation, "appleRegulation": False})

    def do_POST(self):
        path = urlparse(self.path).path
        try:
            body = self.body()
        except ValueError:
            return self.reply(400, {"error": "invalid JSON"})
        m = re.fullmatch(BASE + r"/regulation/2/([^/]+)/consent", path)
        if m:
            if not body.get("advertisingId") or not isinstance(body.get("consentList"), list):
                return self.reply(400, {"error": "advertisingId and consentList are required"})
            consents[(m.group(1), body["advertisingId"])] = {
                key: body.get(key) for key in ("configId", "package", "consentLevel", "consentList", "consentScreen")}
            return self.reply(200, {"callStatus": {"status": "SUCCESS"}})
        m = re.fullmatch(BASE + r"/regulation/([^/]+)/requestData", path)
        if m:
            if body.get("regulationRequest") not in ("EXPORT", "DELETE") or not body.get("email"):
                return self.reply(400, {"error": "regulationRequest and email are required"})
            data_requests.append(dict(body, appId=m.group(1)))
            return self.reply(200, {"callStatus": {"status": "SUCCESS"}, "requests": len(data_requests)})
        self.reply(404, {"error": "not found"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--country", default="US")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    Handler.data_dir = args.data
    Handler.country = args.country
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write("[stub server] listening on http://127.0.0.1:%d\n" % args.port)
    sys.stderr.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
