#!/usr/bin/env python3
"""Stand-in for the fleet's server, which can't be had here: a small working replacement of the
calls that net/Api.kt makes, on 127.0.0.1, with Python's standard library alone. It keeps its
accounts, configs and offers in memory for as long as it runs.

    python3 stubs/fleet_server.py PORT [--support EMAIL] [--app-version CODE:NAME] [--blocked EMAIL ...]

--support gives the operator's support email, --app-version the latest app version, and
--blocked the accounts that are suspended (403 `blocked`).
"""
import argparse
import hashlib
import hmac
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# The defaults of CostConfig and Vehicle, which a new account starts from.
DEFAULT_CONFIG = {
    "energyPricePerKWh": 0.20, "chargingLossPct": 10.0, "driverPaysEnergy": True,
    "driverExtraCostPerKm": 0.0, "wearPerKm": 0.04, "fleetFeePct": 0.0,
    "platformFeePct": {"uber": 0.0, "bolt": 0.0}, "goalPerHour": 15.0, "goalPerKm": 0.60,
    "attentionMarginPct": 20.0, "goalRule": "all", "minPassengerRating": 0.0,
}
DEFAULT_VEHICLE = {"name": "", "consumptionKWhPer100km": 16.0}
NUMBERS = ("energyPricePerKWh", "chargingLossPct", "driverExtraCostPerKm", "wearPerKm", "fleetFeePct",
           "goalPerHour", "goalPerKm", "attentionMarginPct", "minPassengerRating")


class ApiError(Exception):
    def __init__(self, status, error, code):
        super().__init__(error)
        self.status, self.error, self.code = status, error, code


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 50_000)


def password_ok(acc, password):
    return hmac.compare_digest(acc["hash"], hash_password(password, acc["salt"]))


def is_number(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)


class Fleet:
    def __init__(self, support, app_version, blocked):
        self.support, self.app_version = support, app_version
        self.blocked = {e.lower() for e in blocked}
        self.accounts = {}  # email (lower case) -> account
        self.lock = threading.Lock()

    def answer(self, acc, token=None):
        out = {"account": {"name": acc["name"], "email": acc["email"]},
               "config": acc["config"], "vehicle": acc["vehicle"]}
        if self.support:
            out["support"] = self.support
        if self.app_version:
            out["app"] = self.app_version
        if token:
            out["token"] = token
        return out

    def new_token(self, acc):
        # One valid token per account: a new login ends the older session.
        acc["token"] = secrets.token_urlsafe(24)
        return self.answer(acc, acc["token"])

    def check_blocked(self, acc):
        if acc["email"].lower() in self.blocked:
            raise ApiError(403, "a sua conta está suspensa.", "blocked")

    def authorised(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else None
        acc = next((a for a in self.accounts.values() if token and a["token"] == token), None)
        if acc is None:
            raise ApiError(401, "a sessão já não é válida.", "unauthorized")
        self.check_blocked(acc)
        return acc

    def signup(self, body):
        name, email = (str(body.get(k) or "").strip() for k in ("name", "email"))
        password = str(body.get("password") or "")
        if not name or "@" not in email or len(password) < 8:
            raise ApiError(400, "nome, email e palavra-passe (8 caracteres) são obrigatórios.", "invalid")
        if body.get("acceptTerms") is not True:
            raise ApiError(400, "é preciso aceitar os termos.", "terms")
        if email.lower() in self.accounts:
            raise ApiError(409, "já existe uma conta com este email.", "email_taken")
        salt = secrets.token_bytes(16)
        acc = {"name": name, "email": email, "salt": salt, "hash": hash_password(password, salt),
               "token": None, "config": json.loads(json.dumps(DEFAULT_CONFIG)),
               "vehicle": dict(DEFAULT_VEHICLE), "offers": {}}
        self.accounts[email.lower()] = acc
        return self.new_token(acc)

    def login(self, body):
        acc = self.accounts.get(str(body.get("email") or "").strip().lower())
        password = str(body.get("password") or "")
        if acc is None or not password_ok(acc, password):
            raise ApiError(401, "email ou palavra-passe errados.", "wrong_credentials")
        self.check_blocked(acc)
        return self.new_token(acc)

    def save_config(self, acc, body):
        config, vehicle = body.get("config"), body.get("vehicle")
        if not isinstance(config, dict) or not isinstance(vehicle, dict):
            raise ApiError(400, "faltam os custos ou o carro.", "invalid_config")
        fees = config.get("platformFeePct")
        valid = (all(is_number(config.get(k)) for k in NUMBERS)
                 and isinstance(config.get("driverPaysEnergy"), bool)
                 and config.get("goalRule") in ("all", "any")
                 and isinstance(fees, dict) and all(is_number(fees.get(p)) for p in ("uber", "bolt"))
                 and is_number(vehicle.get("consumptionKWhPer100km"))
                 and isinstance(vehicle.get("name", ""), str))
        if not valid:
            raise ApiError(400, "há valores em falta ou que não são números.", "invalid_config")
        acc["config"], acc["vehicle"] = config, vehicle
        return self.answer(acc)

    def add_offers(self, acc, body):
        offers = body.get("offers")
        if not isinstance(offers, list) or not all(isinstance(o, dict) and o.get("id") for o in offers):
            raise ApiError(400, "ofertas inválidas.", "invalid_offers")
        for o in offers:
            acc["offers"].setdefault(str(o["id"]), o)  # a resent id counts once
        return {"received": len(offers), "stored": len(acc["offers"])}

    def stats(self, acc, days):
        since = (time.time() - days * 86400) * 1000
        offers = [o for o in acc["offers"].values() if float(o.get("ts", 0)) >= since]
        price = sum(float(o.get("price", 0)) for o in offers)
        minutes = sum(float(o.get("pickupMin", 0)) + float(o.get("tripMin", 0)) for o in offers)
        km = sum(float(o.get("pickupKm", 0)) + float(o.get("tripKm", 0)) for o in offers)
        go = sum(1 for o in offers if o.get("verdict") == "go")
        return {"days": days, "totals": {
            "offers": len(offers),
            "goPct": 100.0 * go / len(offers) if offers else 0.0,
            "perHour": price / (minutes / 60) if minutes > 0 else None,
            "perKm": price / km if km > 0 else None,
        }}

    def handle(self, method, url, auth, body):
        path = urlparse(url).path
        if (method, path) == ("POST", "/api/v1/signup"):
            return self.signup(body)
        if (method, path) == ("POST", "/api/v1/login"):
            return self.login(body)
        if (method, path) == ("GET", "/api/v1/info"):
            return {"operator": {"email": self.support} if self.support else {}}
        routes = {("GET", "/api/v1/config"), ("PUT", "/api/v1/config"), ("GET", "/api/v1/stats"),
                  ("POST", "/api/v1/offers"), ("POST", "/api/v1/logout"), ("DELETE", "/api/v1/account")}
        if (method, path) not in routes:
            raise ApiError(404, "não existe.", "not_found")
        acc = self.authorised(auth)
        if path == "/api/v1/config":
            return self.answer(acc) if method == "GET" else self.save_config(acc, body)
        if path == "/api/v1/stats":
            days = parse_qs(urlparse(url).query).get("days", ["7"])[0]
            return self.stats(acc, int(days) if days.isdigit() else 7)
        if path == "/api/v1/offers":
            return self.add_offers(acc, body)
        if path == "/api/v1/logout":
            acc["token"] = None
            return {"ok": True}
        if not password_ok(acc, str(body.get("password") or "")):
            raise ApiError(403, "palavra-passe errada.", "wrong_password")
        del self.accounts[acc["email"].lower()]
        return {"ok": True}


def handler_for(fleet):
    class Handler(BaseHTTPRequestHandler):
        def answer(self):
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length else {}
                if not isinstance(body, dict):
                    raise ValueError
            except ValueError:
                status, out = 400, {"error": "JSON inválido.", "code": "bad_json"}
            else:
                try:
                    with fleet.lock:
                        status, out = 200, fleet.handle(self.command, self.path,
                                                         self.headers.get("Authorization"), body)
                except ApiError as e:
                    status, out = e.status, {"error": e.error, "code": e.code}
            data = json.dumps(out).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = do_DELETE = answer

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the fleet's server.")
    parser.add_argument("port", type=int)
    parser.add_argument("--support")
    parser.add_argument("--app-version", help="CODE:NAME, e.g. 5:0.5.0")
    parser.add_argument("--blocked", nargs="*", default=[])
    args = parser.parse_args()
    app = None
    if args.app_version:
        code, _, name = args.app_version.partition(":")
        app = {"versionCode": int(code), "versionName": name}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(Fleet(args.support, app, args.blocked)))
    print("fleet stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
