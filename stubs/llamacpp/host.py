#!/usr/bin/env python3
# Stand-in for the two download hosts of the llama.cpp part, on loopback:
#  - the GitHub release list (llamacpp.releasesUrl = http://127.0.0.1:<port>/releases):
#    <any>/releases (array), <any>/releases/tags/<TAG> (object), with llama-<TAG>-bin-<os>-<arch>.tar.gz
#    assets for ubuntu/macos x64/arm64 under /download/, each holding build/bin/llama-server
#    (the stand-in script next to this file), built on the fly;
#  - Hugging Face (llamacpp.hfUrl = http://127.0.0.1:<port>): /api/models/<owner>/<repo> lists
#    the files under <dir>/<owner>/<repo>, served at /<owner>/<repo>/resolve/main/<file>.
# Usage: host.py <port|0> <dir>; prints "listening on http://127.0.0.1:<port>".
# <dir> gets a demo repository test/tiny-GGUF (small GGUF files) when it holds none.
import io, json, os, sys, tarfile, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TAG = "b1000"
HERE = os.path.dirname(os.path.abspath(__file__))
GGUF = b"GGUF" + (3).to_bytes(4, "little") + bytes(16)  # magic, version 3, 0 tensors, 0 kv


def archive():
    buf = io.BytesIO()
    with tarfile.open(fileobj=buf, mode="w:gz") as tar:
        tar.add(os.path.join(HERE, "llama-server"), arcname="build/bin/llama-server",
                filter=lambda t: (setattr(t, "mode", 0o755), t)[1])
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def release(self):
        base = "http://%s/download/" % self.headers.get("Host")
        names = ["llama-%s-bin-%s-%s.tar.gz" % (TAG, o, a) for o in ("ubuntu", "macos") for a in ("x64", "arm64")]
        return {"tag_name": TAG, "name": TAG, "assets": [
            {"name": n, "browser_download_url": base + n} for n in names]}

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlparse(self.path).path).rstrip("/")
        parts = [p for p in path.split("/") if p]
        if path.endswith("/releases"):
            return self.send(200, [self.release()])
        if "/releases/tags/" in path:
            return self.send(200, self.release()) if parts[-1] == TAG else self.send(404, {"message": "Not Found"})
        if parts[:1] == ["download"] and len(parts) == 2 and parts[1].startswith("llama-%s-bin-" % TAG):
            return self.send(200, archive(), "application/gzip")
        if parts[:2] == ["api", "models"] and len(parts) == 4:
            repo = os.path.join(ROOT, parts[2], parts[3])
            if not os.path.isdir(repo):
                return self.send(404, {"error": "Repository not found"})
            files = sorted(os.path.relpath(os.path.join(d, f), repo).replace(os.sep, "/")
                           for d, _, fs in os.walk(repo) for f in fs)
            return self.send(200, {"id": parts[2] + "/" + parts[3], "siblings": [{"rfilename": f} for f in files]})
        if len(parts) > 4 and parts[2:4] == ["resolve", "main"]:
            f = os.path.join(ROOT, parts[0], parts[1], *parts[4:])
            if os.path.isfile(f) and ".." not in parts:
                with open(f, "rb") as fh:
                    return self.send(200, fh.read(), "application/octet-stream")
        self.send(404, {"error": "Entry not found"})


if __name__ == "__main__":
    ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else ".")
    demo = os.path.join(ROOT, "test", "tiny-GGUF")
    os.makedirs(ROOT, exist_ok=True)
    if not any(os.path.isdir(os.path.join(ROOT, d)) for d in os.listdir(ROOT)):
        os.makedirs(demo, exist_ok=True)
        for name in ("tiny-Q4_K_M.gguf", "tiny-Q8_0.gguf"):
            with open(os.path.join(demo, name), "wb") as fh:
                fh.write(GGUF)
        with open(os.path.join(demo, "README.md"), "w") as fh:
            fh.write("tiny GGUF files for tests\n")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
