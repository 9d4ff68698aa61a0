"""Stand-in for the shop's server (www.shop.example and www.appserver.example).

Used only to run and test the app on this machine; it is not the real server.
Serves the app's /app/*.php addresses, stored uploads and /mobile/ pages over
HTTP (port 80) and HTTPS (port 443) with one handler. All state (users,
sessions, third-party links, uploads, latest version) lives in the data dir.

    python3 server.py --cert cert.pem --key key.pem --data DIR
"""
import argparse
import html
import json
import mimetypes
import os
import re
import secrets
import shutil
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

SITE = "http://www.shop.example"
SEED_USERS = Path(__file__).with_name("users.json")
DEFAULT_VERSION = {"version": "1.0", "url": SITE + "/download/lihaoku.apk"}
STR_FIELDS = ["identify", "orders", "collections", "evaluates", "balance",
              "redpackets", "point", "pay_count"]
INT_FIELDS = ["originality_count", "card_count", "delivery_count",
              "receive_count", "evaluate_count"]
mimetypes.add_type("audio/amr", ".amr")


class Store:
    """JSON files in the data dir, guarded by one lock."""

    def __init__(self, root):
        self.root = Path(root)
        self.lock = threading.RLock()
        self.root.mkdir(parents=True, exist_ok=True)
        if not (self.root / "users.json").exists():
            shutil.copyfile(SEED_USERS, self.root / "users.json")
        if not (self.root / "version.json").exists():
            self.save("version", DEFAULT_VERSION)

    def load(self, name, default):
        path = self.root / (name + ".json")
        if not path.exists():
            return default
        return json.loads(path.read_text("utf-8"))

    def save(self, name, value):
        path = self.root / (name + ".json")
        tmp = path.with_suffix(".tmp")
        tmp.write_text(json.dumps(value, ensure_ascii=False, indent=1), "utf-8")
        os.replace(tmp, path)

    def user_by_session(self, sid):
        with self.lock:
            uid = self.load("sessions", {}).get(sid) if sid else None
            return next((u for u in self.load("users", []) if u["id"] == uid), None)

    def new_session(self, uid):
        with self.lock:
            sessions = self.load("sessions", {})
            sid = secrets.token_hex(16)
            sessions[sid] = uid
            self.save("sessions", sessions)
            return sid

    def update_user(self, uid, **fields):
        with self.lock:
            users = self.load("users", [])
            for u in users:
                if u["id"] == uid:
                    u.update(fields)
            self.save("users", users)


def avatar_url(user):
    t = user.get("touxiang") or ""
    return t if not t or t.startswith("http") else SITE + t


def login_answer(store, user):
    return {"result": "1", "message": "登录成功", "userid": str(user["id"]),
            "username": user["username"], "tel": user.get("tel", ""),
            "touxiang": avatar_url(user), "sessionid": store.new_session(user["id"])}


def parse_pairs(text, plus):
    unq = urllib.parse.unquote_plus if plus else urllib.parse.unquote
    out = {}
    for item in text.split("&"):
        if item:
            key, _, value = item.partition("=")
            out.setdefault(unq(key), unq(value))
    return out


def parse_multipart(body, content_type):
    """Returns (text fields, {name: (filename, bytes)})."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    fields, files = {}, {}
    if not m:
        return fields, files
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        part = part[2:] if part.startswith(b"\r\n") else part
        part = part[:-2] if part.endswith(b"\r\n") else part
        head, _, data = part.partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'[; ]name="([^"]*)"', head)
        fname = re.search(r'filename="([^"]*)"', head)
        if not name:
            continue
        if fname:
            files[name.group(1)] = (fname.group(1), data)
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


def safe_name(name):
    name = re.sub(r"[^\w.-]", "_", os.path.basename(name.replace("\\", "/")))
    return "" if name.strip("._") == "" else name


def version_tuple(v):
    return [int(p) if p.isdigit() else 0 for p in re.split(r"[.]", v.strip() or "0")]


def newer(latest, current):
    a, b = version_tuple(latest), version_tuple(current)
    n = max(len(a), len(b))
    return a + [0] * (n - len(a)) > b + [0] * (n - len(b))


class Handler(BaseHTTPRequestHandler):
    server_version = "ShopStandIn/1.0"
    store = None  # set in main()

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{time.strftime('%H:%M:%S')} {self.address_string()} {fmt % args}\n")

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8")

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def route(self, method):
        path, _, query = self.path.partition("?")
        path = urllib.parse.unquote(path)
        q = parse_pairs(query, plus=False)
        form, files = {}, {}
        if method == "POST":
            body, ctype = self.read_body(), self.headers.get("Content-Type", "")
            if ctype.startswith("multipart/form-data"):
                form, files = parse_multipart(body, ctype)
            else:
                form = parse_pairs(body.decode("utf-8", "replace"), plus=True)
        act = q.get("act", "")
        if path == "/app/uc.php" and act == "login" and method == "GET":
            return self.login(q)
        if path == "/app/uc.php" and act == "oathlogin" and method == "POST":
            return self.oathlogin(form)
        if path == "/app/uc.php" and act == "touxiang" and method == "POST":
            return self.touxiang(form, files)
        if path == "/app/getmycenter.php" and method == "GET":
            return self.mycenter(q.get("sessionid", ""))
        if path == "/app/getarmessage.php" and method == "GET":
            return self.armessage(q.get("orderid", ""))
        if path == "/app/upload.php" and act in ("audio", "video") and method == "POST":
            return self.upload(act, form, files)
        if path == "/app/update.php" and method == "GET":
            return self.update(q.get("version", ""))
        if method == "GET":
            if path.startswith("/uploads/"):
                return self.serve_file(self.store.root / "uploads", path[len("/uploads/"):])
            if path.startswith("/data/touxiang/"):
                return self.serve_file(self.store.root / "touxiang", path[len("/data/touxiang/"):])
            if path.startswith("/mobile/"):
                name = html.escape(path[len("/mobile/"):].strip("/") or "mobile")
                page = f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{name}</title></head><body><h1>{name}</h1></body></html>"
                return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        self.json({"result": 0, "message": "not found"}, 404)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def login(self, q):
        st = self.store
        with st.lock:
            user = next((u for u in st.load("users", []) if u["username"] == q.get("username")), None)
        if not user or not user.get("password") or user["password"] != q.get("password"):
            return self.json({"result": "0", "message": "用户名或密码错误"})
        self.json(login_answer(st, user))

    def oathlogin(self, f):
        kind, openid = f.get("type", ""), f.get("openid", "")
        if kind not in ("weixin", "qq", "weibo") or not openid:
            return self.json({"result": "0", "message": "缺少第三方登录类型或openid"})
        st = self.store
        with st.lock:
            users, links = st.load("users", []), st.load("links", [])
            link = next((l for l in links if l["type"] == kind and l["openid"] == openid), None)
            if link:
                user = next(u for u in users if u["id"] == link["userid"])
            else:
                base = f.get("user_name", "").strip() or f"{kind}_{openid[:8]}"
                taken = {u["username"] for u in users}
                name, n = base, 2
                while name in taken:
                    name, n = f"{base}_{n}", n + 1
                uid = str(max([int(u["id"]) for u in users] + [0]) + 1)
                face = f.get("face", "")
                user = {"id": uid, "username": name, "password": "", "tel": "",
                        "touxiang": face if face.startswith("http") else "",
                        "identify": "普通会员", "orders": "0", "collections": "0",
                        "evaluates": "0", "balance": "0.00", "redpackets": "0",
                        "point": "0", "pay_count": "0", **{k: 0 for k in INT_FIELDS}}
                users.append(user)
                links.append({"type": kind, "openid": openid, "userid": uid})
                st.save("users", users)
                st.save("links", links)
        self.json(login_answer(st, user))

    def touxiang(self, f, files):
        user = self.store.user_by_session(f.get("sessionid", ""))
        if not user:
            return self.json({"result": 0, "message": "登录已过期", "touxiang": ""})
        if "file" not in files or not files["file"][1]:
            return self.json({"result": 0, "message": "没有上传文件", "touxiang": ""})
        ext = os.path.splitext(safe_name(files["file"][0]))[1] or ".png"
        name = f"{user['id']}_{int(time.time() * 1000)}{ext}"
        folder = self.store.root / "touxiang"
        folder.mkdir(exist_ok=True)
        (folder / name).write_bytes(files["file"][1])
        self.store.update_user(user["id"], touxiang="/data/touxiang/" + name)
        self.json({"result": 1, "message": "上传成功", "touxiang": "/data/touxiang/" + name})

    def mycenter(self, sid):
        user = self.store.user_by_session(sid)
        if not user:
            return self.json({"result": 0, "message": "登录已过期"})
        out = {"sessionid": sid, "username": user["username"], "tel": user.get("tel", ""),
               "touxiang": avatar_url(user)}
        out.update({k: str(user.get(k, "0")) for k in STR_FIELDS})
        out.update({k: int(user.get(k, 0)) for k in INT_FIELDS})
        self.json(out)

    def armessage(self, orderid):
        rec = self.store.load("messages", {}).get(orderid) if orderid else None
        if not rec:
            return self.json({"result": 0, "message": "该订单还没有留言"})
        rel = "uploads/%s/%s/%s" % (rec["kind"], urllib.parse.quote(orderid),
                                    urllib.parse.quote(rec["file"]))
        if rec["kind"] == "video":
            return self.json({"result": 1, "message": "", "resulttype": 1, "url": SITE + "/" + rel})
        self.json({"result": 1, "message": "", "resulttype": 2, "url": rel})

    def upload(self, kind, f, files):
        orderid = f.get("orderid", "").strip()
        if not self.store.user_by_session(f.get("sessionid", "")):
            return self.json({"result": "false", "message": "登录已过期"})
        if not orderid or safe_name(orderid) != orderid:
            return self.json({"result": "false", "message": "订单号无效"})
        if "file" not in files or not files["file"][1]:
            return self.json({"result": "false", "message": "没有上传文件"})
        default_ext = ".amr" if kind == "audio" else ".mp4"
        name = safe_name(files["file"][0]) or f"{int(time.time() * 1000)}{default_ext}"
        folder = self.store.root / "uploads" / kind / orderid
        folder.mkdir(parents=True, exist_ok=True)
        (folder / name).write_bytes(files["file"][1])
        rec = {"kind": kind, "file": name, "time": time.time()}
        if kind == "video":
            rec["istoar"] = f.get("istoar", "0")
        with self.store.lock:
            messages = self.store.load("messages", {})
            messages[orderid] = rec
            self.store.save("messages", messages)
        self.json({"result": "true", "message": "上传成功"})

    def update(self, version):
        latest = self.store.load("version", DEFAULT_VERSION)
        if newer(latest["version"], version):
            return self.json({"isnew": "1", "url": latest["url"]})
        self.json({"isnew": "0", "url": ""})

    def serve_file(self, base, rel):
        base = base.resolve()
        target = (base / rel).resolve()
        if base not in target.parents or not target.is_file():
            return self.json({"result": 0, "message": "not found"}, 404)
        ctype = mimetypes.guess_type(target.name)[0] or "application/octet-stream"
        self.send(200, target.read_bytes(), ctype)


class TLSServer(ThreadingHTTPServer):
    """Does the TLS handshake in the request thread, not in accept()."""
    ssl_context = None

    def finish_request(self, request, client_address):
        try:
            tls = self.ssl_context.wrap_socket(request, server_side=True)
        except (ssl.SSLEOFError, ConnectionResetError):
            return  # a bare port probe (connect and close), e.g. from run.sh
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write(f"TLS handshake with {client_address[0]} failed: {e}\n")
            return
        try:
            super().finish_request(tls, client_address)
        finally:
            tls.close()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--data", required=True)
    args = ap.parse_args()
    Handler.store = Store(args.data)
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    tls = TLSServer(("127.0.0.1", 443), Handler)
    tls.ssl_context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.ssl_context.load_cert_chain(args.cert, args.key)
    for srv in (plain, tls):
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    sys.stderr.write("shop stand-in serving http://127.0.0.1:80 "
                     f"and https://127.0.0.1:443, data in {args.data}\n")
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
