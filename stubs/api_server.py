#!/usr/bin/env python3
"""Stand-in for the app's REST API and for the devices' configuration portal, which can't be had
here. It keeps its data in memory, seeded from seed.json, and each call does its work on it.
Usage: api_server.py PORT. GET /state shows the data, for tests."""
import datetime, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qsl

db = json.load(open(os.path.join(os.path.dirname(__file__), "seed.json")))
db.update(logs={}, portal=[], appDevices={})
users = {u["userUuid"]: u for u in db["users"]}
devices = {d["deviceKey"]: d for d in db["devices"]}


# Calls whose answer holds the outcome under baseResponse, beside their data
WRAPPED = {"device/getAll", "device/checkForUpdatesAll", "deviceConfigurations/getConfigurations",
           "subscriptions/get", "subscriptions/getExpiryDate"}


def base(code="Success"):
    return {"success": code == "Success", "responseCode": code}


def holding(user, key):
    return next((h for h in db["holders"] if h["userUuid"] == user and h["deviceKey"] == key), None)


def held(user):
    return [dict(deviceKey=h["deviceKey"], authorization=h["authorization"],
                 deviceType=devices[h["deviceKey"]]["deviceType"],
                 deviceName=devices[h["deviceKey"]]["deviceName"])
            for h in db["holders"] if h["userUuid"] == user]


def version(v):
    return tuple(int(part) for part in v.split("."))


def call(path, user, q):
    today = datetime.date.today()
    if path == "device/getAll":
        return {"baseResponse": base(), "deviceList": held(user)}
    if path == "device/checkForUpdatesAll":
        details = []
        for d in held(user):
            device = devices[d["deviceKey"]]
            latest = db["latestFirmware"].get(str(device["deviceType"]), device["firmwareVersion"])
            details.append(dict(deviceKey=d["deviceKey"], firmwareVersion=device["firmwareVersion"],
                                isUpdateAvailable=version(device["firmwareVersion"]) < version(latest)))
        return {"baseResponse": base(), "deviceDetails": details}
    if path == "app/checkUsers":
        if q.get("userUuid") not in users:
            return base("UserNotFound")
        db["appDevices"][q["userUuid"]] = q
        return base()
    if user not in users:
        return base("UserNotFound")
    if path == "device/add":
        key = q.get("deviceKey")
        if key not in devices:
            return base("DeviceNotFound")
        if not holding(user, key):
            first = not any(h["deviceKey"] == key for h in db["holders"])
            db["holders"].append(dict(userUuid=user, deviceKey=key, authorization=1 if first else 2))
        return base()
    if path == "device/removeUser":
        h = holding(q.get("userUuid"), q.get("deviceKey"))
        if not h:
            return base("DeviceNotFound")
        db["holders"].remove(h)
        return base()
    if path == "deviceConfigurations/getConfigurations":
        if not holding(user, q.get("deviceKey")):
            return base("DeviceNotFound")
        return {"baseResponse": base(),
                "configurations": {"wifiPassword": devices[q["deviceKey"]].get("wifiPassword")}}
    if path == "deviceLogs/add":
        if not holding(user, q.get("deviceKey")):
            return base("DeviceNotFound")
        db["logs"].setdefault(q["deviceKey"], []).append(q.get("log"))
        return base()
    if path == "subscriptions/get":
        expiry = users[user].get("subscriptionExpiryDate")
        return {"baseResponse": base(), "subscription": {
            "expiryDate": expiry, "isActive": bool(expiry) and expiry >= today.isoformat()}}
    if path == "subscriptions/getExpiryDate":
        days = db["subscriptionDays"].get(q.get("subscriptionId"))
        if days is None or not q.get("purchaseToken"):
            return base("SubscriptionNotFound")
        return {"baseResponse": base(), "expiryDate": (today + datetime.timedelta(days)).isoformat()}
    if path == "subscriptions/add":
        users[user]["subscriptionExpiryDate"] = q.get("expiryDate")
        return base()
    if path == "google/delete":
        u = users[user]
        if (u.get("email"), u.get("googleUid")) != (q.get("googleId"), q.get("googleToken")):
            return base("UserNotFound")
        del users[user]
        db["holders"] = [h for h in db["holders"] if h["userUuid"] != user]
        return base()
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = dict(parse_qsl(url.query))
        if url.path == "/state":
            self.answer(200, dict(db, users=list(users.values())))
        elif url.path == "/portal/command" and q.get("deviceKey") in devices:
            db["portal"].append(q)
            self.answer(200, base())
        else:
            self.answer(404, base("NotFound"))

    def do_POST(self):
        url = urlparse(self.path)
        path = url.path[5:]
        body = url.path.startswith("/api/") and call(
            path, self.headers.get("UserUuid"), dict(parse_qsl(url.query)))
        if body and path in WRAPPED and "baseResponse" not in body:
            body = {"baseResponse": body}
        self.answer(200, body) if body else self.answer(404, base("NotFound"))


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
