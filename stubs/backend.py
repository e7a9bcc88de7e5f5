#!/usr/bin/env python3
"""Stand-in for the 2U backend: a small in-memory server for runs and tests on this machine.

Its sign-in part stands in for an SMS code service: codes are printed to stdout, never sent.
Its billing part stands in for a payment service: /purchase gives a link to a plain page and never
credits swipes; only the test-only call POST /test/paid does.

    python3 stubs/backend.py [--port 8787]     (or env TWOU_PORT; listens on 127.0.0.1)
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qsl, urlsplit

FREE, PACK_SWIPES, PACK_PAISE = 100, 1000, 49900
CODE_TTL_MS = 10 * 60_000
DEMO = hashlib.sha256(b"demo").hexdigest()
PAY_PAGE = (b"<!doctype html><title>2U payment (stand-in)</title><h1>Payment stand-in</h1>"
            b"<p>This page stands in for a payment service. Nothing is charged and no swipes are added.</p>")

lock = threading.Lock()
codes = {}    # phone -> (code, sent at ms)
tokens = {}   # token -> user hash
users = {}    # hash -> {profile, swipes: {hash: {liked, at, ...}}, matches: {hash: at}, used, purchased, vault}
photos = {}   # photo id -> jpeg bytes
events = []   # every event received, with its session
ROUTES = {}   # (method, path) -> (function, needs sign-in)


class Fail(Exception):
    def __init__(self, code, error):
        super().__init__(error)
        self.code, self.error = code, error


def now():
    return int(time.time() * 1000)


def new_user(h, **profile):
    users[h] = {"profile": {"name": "", "bio": "", "photo": None, "gender": "", "pref": "a", "age": 0, **profile},
                "swipes": {}, "matches": {}, "used": 0, "purchased": 0, "vault": None}


def profile(h):
    return {"hash": h, **users[h]["profile"]}


def ent(u):
    remaining = FREE + u["purchased"] - u["used"]
    return {"free": FREE, "purchased": u["purchased"], "used": u["used"], "remaining": remaining,
            "exhausted": remaining <= 0, "packSwipes": PACK_SWIPES, "packPaise": PACK_PAISE}


def need(body, key):
    value = str(body.get(key) or "").strip()
    if not value:
        raise Fail(400, f"Missing {key}")
    return value


def user_of(hash_):
    if hash_ not in users:
        raise Fail(404, "No such user")
    return users[hash_]


def drop_match(a, b):
    users[a]["matches"].pop(b, None)
    if b in users:
        users[b]["matches"].pop(a, None)


def route(method, path, auth=True):
    def register(fn):
        ROUTES[(method, path)] = (fn, auth)
        return fn
    return register


# -- sign-in (stands in for an SMS code service)

@route("POST", "/auth/send", auth=False)
def auth_send(r):
    phone = need(r.body, "phone")
    code = f"{secrets.randbelow(10 ** 6):06d}"
    codes[phone] = (code, now())
    print(f"sign-in code for {phone}: {code}", flush=True)
    return {"ok": True}


@route("POST", "/auth/verify", auth=False)
def auth_verify(r):
    phone, code = need(r.body, "phone"), str(r.body.get("code") or "").strip()
    sent = codes.get(phone)
    if not sent or now() - sent[1] > CODE_TTL_MS:
        raise Fail(401, "Code expired, send a new one")
    if code != sent[0]:
        raise Fail(401, "Wrong code")
    del codes[phone]
    h = hashlib.sha256(phone.encode()).hexdigest()
    if h not in users:
        new_user(h)
        users[DEMO]["swipes"][h] = {"liked": True, "at": now()}  # the demo likes every new user
    token = secrets.token_hex(24)
    tokens[token] = h
    return {"token": token, "hash": h}


# -- profiles and photos

@route("PUT", "/me/profile")
def put_profile(r):
    p = users[r.me]["profile"]
    for k in ("name", "bio", "gender", "pref"):
        p[k] = str(r.body.get(k, p[k]))
    p["age"] = int(r.body.get("age", p["age"]))
    return {"profile": profile(r.me)}


@route("POST", "/me/photo")
def post_photo(r):
    if not r.raw:
        raise Fail(400, "Missing photo")
    pid = secrets.token_hex(8)
    photos[pid] = r.raw
    users[r.me]["profile"]["photo"] = path = f"/media/{pid}.jpg"
    return {"path": path}


def known(r):
    return [h for h in r.body.get("hashes", []) if h in users]


@route("POST", "/profiles")
def post_profiles(r):
    return {"profiles": [profile(h) for h in known(r)]}


@route("POST", "/dps")
def post_dps(r):
    return {"dps": {h: users[h]["profile"]["photo"] for h in known(r) if users[h]["profile"]["photo"]}}


@route("GET", "/demo")
def get_demo(r):
    return {"profile": None if DEMO in users[r.me]["swipes"] else profile(DEMO)}


# -- swipes, likes, matches, entitlement

@route("POST", "/swipe")
def post_swipe(r):
    u, other = users[r.me], need(r.body, "hash")
    if ent(u)["exhausted"]:
        raise Fail(402, "You're out of swipes")
    liked, at = bool(r.body.get("liked")), now()
    u["swipes"][other] = {"liked": liked, "at": at, "action": r.body.get("action"), "dwellMs": r.body.get("dwellMs")}
    u["used"] += 1
    them = users.get(other)
    matched = bool(liked and them and them["swipes"].get(r.me, {}).get("liked"))
    if matched:
        u["matches"][other] = them["matches"][r.me] = at
    return {"matched": matched, "ent": ent(u)}


@route("POST", "/undo")
def post_undo(r):
    u, other = users[r.me], need(r.body, "hash")
    swipe = u["swipes"].pop(other, None)
    if swipe:
        u["used"] = max(0, u["used"] - 1)
        if swipe["liked"]:
            drop_match(r.me, other)
    return {"ent": ent(u)}


@route("POST", "/unmatch")
def post_unmatch(r):
    drop_match(r.me, need(r.body, "hash"))
    return {"ok": True}


@route("GET", "/matches")
def get_matches(r):
    since = int(r.q.get("since") or 0)
    rows = sorted((at, h) for h, at in users[r.me]["matches"].items() if at > since)
    return {"matches": [{"hash": h, "at": at} for at, h in rows]}


@route("GET", "/likes")
def get_likes(r):
    mine = users[r.me]["swipes"]
    ats = [u["swipes"][r.me]["at"] for h, u in users.items()
           if h not in mine and u["swipes"].get(r.me, {}).get("liked")]
    return {"count": len(ats), "latest": max(ats, default=0)}


@route("GET", "/entitlement")
def get_entitlement(r):
    return ent(users[r.me])


# -- events, vault, billing (stands in for a payment service)

@route("POST", "/events", auth=False)  # app_open is sent before sign-in; events carry a session, not a user
def post_events(r):
    session = str(r.body.get("session") or "")
    events.extend({**e, "session": session} for e in r.body.get("events", []) if isinstance(e, dict))
    return {"ok": True}


@route("PUT", "/vault")
def put_vault(r):
    users[r.me]["vault"] = {"blob": need(r.body, "blob"), "keyCheck": need(r.body, "keyCheck"),
                            "count": int(r.body.get("count") or 0)}
    return {"ok": True}


@route("POST", "/purchase")
def post_purchase(r):
    return {"url": f"http://{r.host}/pay/{secrets.token_hex(8)}"}  # never credits swipes


# -- test-only calls

@route("GET", "/test/otp", auth=False)
def test_otp(r):
    sent = codes.get(r.q.get("phone", ""))
    if not sent:
        raise Fail(404, "No code for that number")
    return {"code": sent[0]}


@route("GET", "/test/events", auth=False)
def test_events(r):
    return {"events": list(events)}


@route("GET", "/test/vault", auth=False)
def test_vault(r):
    vault = user_of(r.q.get("hash", ""))["vault"]
    if not vault:
        raise Fail(404, "No vault")
    return dict(vault)


@route("POST", "/test/paid", auth=False)
def test_paid(r):
    u = user_of(need(r.body, "hash"))
    u["purchased"] += PACK_SWIPES
    return {"ent": ent(u)}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        media = re.fullmatch(r"/media/(\w+)\.jpg", url.path)
        if self.command == "GET" and media:
            with lock:
                jpeg = photos.get(media[1])
            return self.reply(200, jpeg, "image/jpeg") if jpeg else self.reply(404, {"error": "No such photo"})
        if self.command == "GET" and url.path.startswith("/pay/"):
            return self.reply(200, PAY_PAGE, "text/html; charset=utf-8")
        fn, auth = ROUTES.get((self.command, url.path), (None, False))
        if not fn:
            return self.reply(404, {"error": "Not found"})
        try:
            photo = self.headers.get("Content-Type", "").startswith("image/")
            body = json.loads(raw) if raw and not photo else {}
            auth_header = self.headers.get("Authorization", "")
            r = SimpleNamespace(body=body, raw=raw, q=dict(parse_qsl(url.query.replace("+", "%2B"))),
                                host=self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}")
            with lock:
                r.me = tokens.get(auth_header[7:]) if auth_header.startswith("Bearer ") else None
                if auth and r.me is None:
                    raise Fail(401, "Sign in again")
                out = fn(r)
            self.reply(200, out)
        except Fail as f:
            self.reply(f.code, {"error": f.error})
        except (ValueError, TypeError, AttributeError, KeyError):
            self.reply(400, {"error": "Bad request"})

    do_GET = do_POST = do_PUT = serve


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the 2U backend")
    ap.add_argument("--port", type=int, default=int(os.environ.get("TWOU_PORT") or 8787))
    port = ap.parse_args().port
    new_user(DEMO, name="Riya (demo)", bio="Not a real person: swipe right to see how a match works.",
             gender="f", pref="a", age=24)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"2U backend stand-in on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
