# Serves the page beside this file on 127.0.0.1 at a free port, in a background thread.
import functools
import http.server
import os
import threading

httpd = None


def start():
    global httpd
    handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                                directory=os.path.dirname(os.path.abspath(__file__)))
    httpd = http.server.ThreadingHTTPServer(("127.0.0.1", 0), handler)
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % httpd.server_port


def stop():
    httpd.shutdown()
    httpd.server_close()
