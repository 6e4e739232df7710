#!/usr/bin/env python3
"""Stand-in for the company's order server (remote_rendeles.php), which can't be had here.

Start: python3 stubs/rendeles_server.py <port> [orders folder]
It listens on 127.0.0.1 and is reached as the app's HTTP proxy (http.proxyHost/http.proxyPort),
so it reads the action from the absolute request URL. Master data comes from torzs.sql, company
codes and their users from cegek.json (both beside this file); each accepted order is stored as
a JSON file in the orders folder (default: stubs/orders).
"""
import datetime, email.parser, email.policy, json, os, sqlite3, sys, tempfile, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SQL = os.path.join(HERE, "torzs.sql")
with open(os.path.join(HERE, "cegek.json"), encoding="utf-8") as f:
    CEGEK = json.load(f)
ORDERS = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "orders")


def error(code, msg):
    return json.dumps({"ERROR": code, "ERROR_MSG": msg}, ensure_ascii=False)


def torzs(path):
    db = sqlite3.connect(path)
    with open(SQL, encoding="utf-8") as f:
        db.executescript(f.read())
    db.commit()
    return db


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        fields = {}
        if self.headers.get_content_type() == "multipart/form-data":
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: multipart/form-data; boundary="%s"\r\n\r\n' % self.headers.get_boundary().encode() + body)
            for part in msg.iter_parts():
                fields[part.get_param("name", header="content-disposition")] = part.get_content()
        self.answer(fields)

    def answer(self, fields):
        query = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        cegkod = query.get("cegkod", fields.get("cegkod", ""))
        known = cegkod in CEGEK
        if "hello" in query:
            self.send(200, "OK" if known else "Ismeretlen cégkód: " + cegkod)
        elif "getMACWebUsers" in query:
            users = CEGEK.get(cegkod)
            self.send(200, json.dumps(users, ensure_ascii=False) if users else error("NO_USERS", "Nincs felhasználó"))
        elif not known and {"getTorzs", "getTorzsFile", "sendRendeles"} & query.keys():
            self.send(200, error("SECURITY", "Security hiba"))
        elif "getTorzs" in query:
            file_date = datetime.date.fromtimestamp(os.path.getmtime(SQL)).isoformat()
            last = query.get("last_date", "111111")
            if last != "111111" and last >= file_date:
                self.send(200, error("NOT_FOUND_NEWER_FILE", "Nincs frissebb adatbázis fájl"))
            else:
                self.send(200, json.dumps({"FILE": "torzs_%s.db" % cegkod, "DATE": file_date}))
        elif "getTorzsFile" in query:
            with tempfile.TemporaryDirectory() as tmp:
                path = os.path.join(tmp, "torzs.db")
                torzs(path).close()
                with open(path, "rb") as f:
                    data = f.read()
            self.send(200, data, "application/octet-stream",
                      'attachment; filename="torzs_%s.db"' % cegkod)
        elif "sendRendeles" in query:
            db = torzs(":memory:")
            tetelek = json.loads(fields.get("json", "[]"))
            unknown = [t["VKOD"] for t in tetelek
                       if not db.execute("SELECT 1 FROM EAN WHERE CMV_vkod = ?", (t["VKOD"],)).fetchone()]
            stored = [t for t in tetelek if t["VKOD"] not in unknown]
            if stored:
                os.makedirs(ORDERS, exist_ok=True)
                order = {"cegkod": cegkod, "mac": query["sendRendeles"],
                         "selectedUserId": query.get("selectedUserId", ""), "tetelek": stored}
                with open(os.path.join(ORDERS, "rendeles_%s_%d.json" % (cegkod, time.time_ns())), "w") as f:
                    json.dump(order, f, ensure_ascii=False)
            self.send(200, error("STORE_WITH_ERRORS", ", ".join(unknown)) if unknown else '["OK"]')
        else:
            self.send(200, error("UNKNOWN_REQUEST", "Ismeretlen kérés"))

    def send(self, status, body, ctype="text/html; charset=utf-8", disposition=None):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if disposition:
            self.send_header("Content-Disposition", disposition)
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
