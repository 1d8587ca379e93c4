#!/usr/bin/env python3
"""Stand-in for the app's backend, the script web app behind one URL (which can't be had here).

A small working replacement: it holds everything in memory, seeded from data.json beside it, and computes
every answer from that state. POST bodies are JSON with an "action"; GET takes ?action=...; every answer is
JSON with "success" and, on failure, "message". A GET with no action serves the registration form, and
uploaded files are served back under /files/.
Run: python3 stubs/server.py --port 8088   (the app then takes -Dapi.url=http://127.0.0.1:8088/exec)"""
import argparse, base64, html, json, os, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PROFILE_COLUMNS = ["First Name", "Last Name", "Email", "Date of Birth", "Office Latitude", "Office Longitude",
                   "Shift Start Time", "Shift End Time", "App Installed"]


class Backend:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.app = seed["app"]
        self.leave_config = dict(seed["leaveConfig"])
        self.users = {u["regId"]: {"regId": u["regId"], "role": u["role"], "approved": u["approved"],
                                   "profile": dict(u["profile"])} for u in seed["users"]}
        self.logs, self.documents, self.grievances, self.leaves, self.notices = [], [], [], [], []
        self.files = {}

    @staticmethod
    def now(fmt="%Y-%m-%d %H:%M"):
        return time.strftime(fmt, time.localtime())

    @staticmethod
    def fail(message):
        return {"success": False, "message": message}

    def name_of(self, user):
        p = user["profile"]
        return " ".join(x for x in (p.get("First Name", ""), p.get("Last Name", "")) if x).strip()

    def user_view(self, user):
        return dict(user["profile"], regId=user["regId"], name=self.name_of(user), role=user["role"],
                    approved=user["approved"], email=user["profile"].get("Email", ""))

    def register(self, first, last, email, dob):
        with self.lock:
            reg_id = "EMP%03d" % (sum(1 for r in self.users if r.startswith("EMP")) + 1)
            self.users[reg_id] = {"regId": reg_id, "role": "User", "approved": "PENDING",
                                  "profile": {"First Name": first, "Last Name": last, "Email": email,
                                              "Date of Birth": dob, "App Installed": "NO"}}
            return reg_id

    # ── POST ─────────────────────────────────────────────
    def post(self, b, host):
        action = b.get("action", "")
        if action == "check_app_version":
            code = int(b.get("versionCode", 0) or 0)
            inactive = not self.app["active"]
            required = inactive or code < self.app["minVersionCode"]
            return {"success": True, "updateRequired": required, "appInactive": inactive,
                    "latestVersionName": self.app["latestVersionName"],
                    "message": self.app["message"] if required else "App is up to date."}
        if action not in self.POSTS:
            return self.fail("Unknown action: " + action)
        if not self.app["active"]:
            return dict(self.fail(self.app["message"]), appInactive=True)
        with self.lock:
            return self.POSTS[action](self, b, host)

    def login(self, b, host):
        user = self.users.get(str(b.get("regId", "")).strip())
        if user is None or user["profile"].get("Date of Birth") != str(b.get("password", "")).strip():
            return self.fail("Incorrect Date of Birth or Registration ID")
        return {"success": True, "regId": user["regId"], "name": self.name_of(user), "role": user["role"],
                "approved": user["approved"]}

    def clockin(self, b, host):
        if b.get("regId") not in self.users:
            return self.fail("Unknown Registration ID")
        if any(l["regId"] == b["regId"] and l["date"] == b.get("date") and not l["checkOut"] for l in self.logs):
            return self.fail("Already clocked in on " + str(b.get("date")))
        self.logs.append({"regId": b["regId"], "name": b.get("name", ""), "date": b.get("date", ""),
                          "checkIn": b.get("time", ""), "checkInLocation": b.get("location", ""),
                          "checkOut": "", "checkOutLocation": "", "device": b.get("deviceModel", "")})
        return {"success": True, "message": "✓ Clocked In at %s" % b.get("time", "")}

    def clockout(self, b, host):
        open_logs = [l for l in self.logs if l["regId"] == b.get("regId") and not l["checkOut"]]
        if not open_logs:
            return self.fail("No open clock-in to close")
        open_logs[-1].update(checkOut=b.get("time", ""), checkOutLocation=b.get("location", ""))
        return {"success": True, "message": "✓ Clocked Out at %s" % b.get("time", "")}

    def upload_doc(self, b, host):
        try:
            data = base64.b64decode(b.get("fileBase64", ""), validate=True)
        except ValueError:
            return self.fail("File is not valid Base64")
        key = "%d/%s" % (len(self.files) + 1, urllib.parse.quote(b.get("fileName", "file")))
        self.files[key] = (data, b.get("mimeType", "application/octet-stream"))
        url = "http://%s/files/%s" % (host, key)
        self.documents = [d for d in self.documents
                          if not (d["regId"] == b.get("regId") and d["documentType"] == b.get("documentType"))]
        self.documents.append({"regId": b.get("regId"), "name": b.get("name", ""),
                               "documentType": b.get("documentType"), "fileName": b.get("fileName"),
                               "url": url, "uploadedAt": self.now()})
        return {"success": True, "url": url, "message": "Document secured"}

    def raise_grievance(self, b, host):
        g = {"id": "G%d" % (len(self.grievances) + 1), "regId": b.get("regId"), "name": b.get("name", ""),
             "title": b.get("title", ""), "description": b.get("description", ""), "status": "PENDING",
             "remarks": "", "createdAt": self.now()}
        if b.get("fileBase64"):
            r = self.upload_doc(dict(b, documentType="Ticket " + g["id"]), host)
            if not r["success"]:
                return r
            g["attachmentUrl"] = r["url"]
        self.grievances.append(g)
        return {"success": True, "id": g["id"], "message": "Ticket %s raised" % g["id"]}

    def admin_update_grievance(self, b, host):
        g = next((g for g in self.grievances if g["id"] == b.get("id")), None)
        if g is None:
            return self.fail("No ticket " + str(b.get("id")))
        g.update(status=b.get("status", g["status"]), remarks=b.get("remarks", ""))
        return {"success": True}

    def update_user(self, b, field):
        user = self.users.get(b.get("regId"))
        if user is None:
            return self.fail("Unknown Registration ID")
        user[field] = b.get(field, user[field])
        return {"success": True}

    def apply_leave(self, b, host):
        keys = ["id", "regId", "userName", "type", "startDate", "endDate", "reason", "days", "status", "createdAt"]
        self.leaves.append({k: b.get(k) for k in keys})
        return {"success": True}

    def update_leave_status(self, b, host):
        leave = next((l for l in self.leaves if l["id"] == b.get("id")), None)
        if leave is None:
            return self.fail("No leave " + str(b.get("id")))
        leave["status"] = b.get("status")
        return {"success": True}

    def update_leave_config(self, b, host):
        self.leave_config = {"maxCL": int(b["maxCL"]), "maxML": int(b["maxML"])}
        return {"success": True}

    def broadcast_notification(self, b, host):
        self.notices.append({"id": "N%d" % (len(self.notices) + 1), "title": b.get("title", ""),
                             "body": b.get("body", ""), "regId": b.get("regId", ""), "createdAt": self.now()})
        return {"success": True}

    def update_profile(self, b, host):
        user = self.users.get(b.get("regId"))
        if user is None:
            return self.fail("Unknown Registration ID")
        user["profile"].update({k: str(v) for k, v in (b.get("updates") or {}).items()})
        return {"success": True, "profile": user["profile"]}

    def admin_migrate(self, b, host):
        added = 0
        for user in self.users.values():
            for col in PROFILE_COLUMNS:
                if col not in user["profile"]:
                    user["profile"][col] = ""
                    added += 1
        return {"success": True, "message": "Schema aligned: %d columns for %d users, %d cells added"
                % (len(PROFILE_COLUMNS), len(self.users), added)}

    POSTS = {"login": login, "clockin": clockin, "clockout": clockout, "upload_doc": upload_doc,
             "raise_grievance": raise_grievance, "admin_update_grievance": admin_update_grievance,
             "admin_update_user_approval": lambda s, b, h: s.update_user(b, "approved"),
             "admin_update_user_role": lambda s, b, h: s.update_user(b, "role"),
             "apply_leave": apply_leave, "update_leave_status": update_leave_status,
             "update_leave_config": update_leave_config, "broadcast_notification": broadcast_notification,
             "update_profile": update_profile, "admin_migrate": admin_migrate}

    # ── GET ──────────────────────────────────────────────
    def get(self, q):
        reg_id = q.get("regId", "")
        user = self.users.get(reg_id)
        with self.lock:
            a = q.get("action")
            if a == "get_attendance":
                return {"success": True, "logs": [l for l in self.logs if l["regId"] == reg_id]}
            if a == "admin_get_attendance":
                return {"success": True, "logs": list(self.logs)}
            if a == "get_documents":
                return {"success": True, "documents": [d for d in self.documents if d["regId"] == reg_id]}
            if a == "get_grievances":
                admin = q.get("isAdmin") == "true"
                return {"success": True, "grievances": [g for g in self.grievances if admin or g["regId"] == reg_id]}
            if a == "admin_get_users":
                return {"success": True, "users": [self.user_view(u) for u in self.users.values()]}
            if a == "get_notifications":
                return {"success": True, "notifications": [n for n in reversed(self.notices)
                                                           if reg_id == "admin" or not n["regId"] or n["regId"] == reg_id]}
            if a == "get_leaves":
                return {"success": True, "leaves": list(self.leaves)}
            if a == "get_leave_config":
                return dict(self.leave_config, success=True)
            if a in ("get_approval_status", "get_profile"):
                if user is None:
                    return self.fail("Unknown Registration ID")
                if a == "get_profile":
                    return {"success": True, "profile": dict(user["profile"], **{"Registration ID": reg_id})}
                return {"success": True, "approved": user["approved"]}
            return self.fail("Unknown action: " + str(a))


FORM = """<!doctype html><html><body><h2>Register</h2>
<form method="post"><p><input name="firstName" placeholder="First Name" required></p>
<p><input name="lastName" placeholder="Last Name"></p><p><input name="email" type="email" placeholder="Email" required></p>
<p><input name="dob" type="date" required> Date of Birth (your password)</p><button type="submit">Register</button></form>
</body></html>"""


def handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, ctype="application/json"):
            data = body if isinstance(body, bytes) else body.encode()
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urllib.parse.urlsplit(self.path)
            if url.path.startswith("/files/"):
                f = backend.files.get(url.path[len("/files/"):])
                return self.send(200, f[0], f[1]) if f else self.send(404, "not found", "text/plain")
            q = dict(urllib.parse.parse_qsl(url.query))
            if "action" not in q:
                return self.send(200, FORM, "text/html; charset=utf-8")
            self.send(200, json.dumps(backend.get(q)))

        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
            try:
                body = json.loads(raw)
            except ValueError:
                if not self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
                    return self.send(200, json.dumps(Backend.fail("Body is not JSON")))
                f = dict(urllib.parse.parse_qsl(raw))
                reg_id = backend.register(f.get("firstName", ""), f.get("lastName", ""), f.get("email", ""), f.get("dob", ""))
                name = (f.get("firstName", "") + " " + f.get("lastName", "")).strip()
                args = ", ".join(json.dumps(x) for x in (reg_id, name, f.get("email", "")))
                page = "<!doctype html><p>Registered as %s. Your password is your date of birth.</p>" \
                       "<script>if (window.Android) Android.onRegistrationSuccess(%s);</script>" % (html.escape(reg_id), args)
                return self.send(200, page, "text/html; charset=utf-8")
            self.send(200, json.dumps(backend.post(body, self.headers.get("Host", "127.0.0.1"))))

    return Handler


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8088)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    with open(args.data) as f:
        server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Backend(json.load(f))))
    print("backend stand-in on http://127.0.0.1:%d/exec" % args.port, flush=True)
    server.serve_forever()
