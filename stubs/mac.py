#!/usr/bin/env python3
"""A stand-in for the Mac program that drives the TV app; it is not the Mac program.

It speaks the app's protocol on 127.0.0.1 (HTTP/1.1 with JSON bodies): POST /pair with the code it
prints, GET /state and POST /control with the token it issued, and the HLS streams under /stream/.
It keeps one state with a revision that rises with every change, a small library, and one
committed 2 s H.264 segment (media/seg.ts) repeated for every stream. Standard library only.

    python3 stubs/mac.py [--port 8765] [--code 123456]
"""
import argparse
import json
import math
import os
import random
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEGMENT = 2.0
MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media", "seg.ts")
QUALITIES = ["auto", "1080", "720"]
# id: (title, kind, duration in s (0 for live), captions, needs translation, fails to load)
ITEMS = {
    "short": ("海边的一天", "短片", 60, True, False, False),
    "long": ("城市夜景纪录", "纪录片", 5400, True, False, False),
    "lecture": ("一堂英文讲座", "讲座", 600, False, True, False),
    "live": ("新闻直播", "直播", 0, True, False, False),
    "broken": ("无法读取的视频", "视频", 300, True, False, True),
    "trip": ("山间旅行", "视频", 1800, True, False, False),
    "done": ("看完的短片", "短片", 120, True, False, False),
}


class Mac:
    """The one state; every method runs under lock."""

    def __init__(self, code):
        self.lock = threading.Lock()
        self.code = code
        self.tokens = set()
        self.session = secrets.token_hex(4)
        self.revision = 1
        self.queue_version = 1
        self.pending = ["short", "long", "lecture", "live", "broken"]
        self.recent = {"trip": 620.0, "done": 120.0}  # id -> position
        self.recent_order = ["trip", "done"]
        self.library_until = 0.0
        self.headers = {}
        self.streams = {}  # hex -> item id
        self.idle()

    def idle(self):
        self.item = None
        self.phase = "idle"
        self.error = ""
        self.due = 0.0  # when loading, seeking or waiting moves on
        self.seeking = False
        self.playing = False
        self.base, self.anchor = 0.0, time.monotonic()
        self.leading = False

    def change(self):
        self.revision += 1

    def now_position(self):
        if self.phase == "ready" and self.playing and not self.seeking:
            return self.base + time.monotonic() - self.anchor
        return self.base

    def set_position(self, value):
        self.base, self.anchor = max(0.0, value), time.monotonic()

    def load(self, item, position):
        self.idle()
        self.item, self.phase, self.due = item, "loading", time.monotonic() + 1.0
        self.set_position(position)
        self.mode, self.quality, self.codec = "dual", "auto", "hevc"
        lecture = ITEMS[item][4]
        self.waiting, self.retry, self.captions = lecture, False, ITEMS[item][3]
        if item in self.pending:
            self.pending.remove(item)
            self.queue_version += 1
        if item not in self.recent_order:
            self.recent_order.insert(0, item)
            self.queue_version += 1
        self.change()

    def new_stream(self):
        self.playlist = "/stream/%s/index.m3u8" % secrets.token_hex(6)
        self.streams[self.playlist.split("/")[2]] = self.item

    def tick(self):
        """Applies the transitions that are due."""
        now = time.monotonic()
        if self.item is None:
            return
        duration, fails = ITEMS[self.item][2], ITEMS[self.item][5]
        if self.phase == "loading" and not self.seeking and now >= self.due:
            if fails:
                self.phase, self.error = "error", "Mac 无法读取这个视频，请重试或换一个"
            else:
                self.phase, self.playing, self.started = "ready", not self.waiting, now
                self.new_stream()
                self.set_position(self.base)
                self.due = now + 5 if self.waiting else 0
            self.change()
        elif self.seeking and now >= self.due:
            self.seeking, self.phase = False, "ready"
            self.set_position(self.base)
            self.change()
        elif self.phase == "ready" and self.waiting and not self.retry and self.due and now >= self.due:
            self.retry = True
            self.change()
        if self.phase == "ready" and duration and self.now_position() >= duration:
            self.set_position(duration)
            self.playing = False
            self.change()

    def follow(self, clock):
        """Takes the TV's position while it plays or buffers the current revision."""
        parts = clock.split(":")
        self.leading = (len(parts) == 3 and parts[0] == str(self.revision) and parts[2] in ("play", "buffer")
                        and self.phase == "ready" and self.playing and not self.seeking)
        if self.leading:
            self.set_position(int(parts[1]) / 1000.0)

    def row(self, item, recent):
        title, kind, duration, _, _, _ = ITEMS[item]
        row = {"id": item, "title": title, "kind": kind, "current": item == self.item}
        if duration:
            row["duration"] = duration
        if recent:
            position = self.now_position() if item == self.item else self.recent.get(item, 0.0)
            row["position"] = round(position, 1)
            row["complete"] = bool(duration) and position >= duration - 1
        return row

    def captions_near(self, position, duration):
        title = ITEMS[self.item][0]
        first = max(0, int(position // 4) - 10)
        last = int(position // 4) + 30
        if duration:
            last = min(last, int(duration // 4))
        return [{"start": k * 4.0, "end": k * 4.0 + 3.0, "zh": "第 %d 句 · %s" % (k + 1, title),
                 "en": "Line %d of the story" % (k + 1)} for k in range(first, last)]

    def snapshot(self):
        body = {"revision": self.revision, "phase": self.phase}
        body["tv"] = {"session": self.session, "queueVersion": self.queue_version,
                      "retry": self.phase == "error", "cancel": self.phase in ("loading", "error")}
        if time.monotonic() < self.library_until:
            body["library"] = {"pending": [self.row(i, False) for i in self.pending],
                               "recent": [self.row(i, True) for i in self.recent_order]}
        if self.item is None:
            return body
        title, kind, duration, _, _, _ = ITEMS[self.item]
        live = duration == 0
        body.update(item=self.item, title=title, live=live)
        if self.phase == "error":
            body["error"] = self.error
        if self.phase != "ready" and not self.seeking:
            return body
        position = self.now_position()
        offset = 0.0
        if live:
            offset = (math.floor(position / SEGMENT) - 3) * SEGMENT if position >= 4 * SEGMENT else 0.0
        body.update(playlist=self.playlist, position=round(position, 3), duration=duration, offset=offset,
                    playing=self.playing, seeking=self.seeking, subtitleMode=self.mode,
                    subtitleDual=self.mode == "dual")
        body["captions"] = self.captions_near(position, duration) if self.captions else []
        body["remote"] = {"playing": self.playing, "seek": not live, "captions": self.captions,
                          "waiting": self.waiting, "retry": self.retry, "position": round(position, 3),
                          "duration": duration, "qualities": QUALITIES, "quality": self.quality,
                          "codec": self.codec, "leading": self.leading}
        return body

    def control(self, body):
        self.tick()
        action = body.get("action", "")
        if body.get("session", self.session) != self.session:
            return 409, "Mac 已重新打开，请再试一次"
        if action == "library":
            self.library_until = time.monotonic() + 3
            return 200, None
        if action in ("queuePlay", "resumeItem"):
            item = body.get("id", "")
            if item not in ITEMS:
                return 404, "片单里没有这个视频"
            resume = self.recent.get(item, 0.0) if action == "resumeItem" else 0.0
            if self.item:
                self.recent[self.item] = self.now_position()
            self.load(item, 0.0 if resume >= ITEMS[item][2] - 1 else resume)
            return 200, None
        if action == "retryTv" and self.phase == "error":
            self.load(self.item, 0.0)
            return 200, None
        if action == "cancelTv" and self.phase in ("loading", "error"):
            self.idle()
            self.change()
            return 200, None
        if self.item is None or self.phase not in ("ready", "loading"):
            return 409, "Mac 上没有正在播放的视频"
        position = self.now_position()
        if action == "stop":
            self.recent[self.item] = position
            self.idle()
        elif action in ("play", "pause"):
            self.set_position(position)
            self.playing = action == "play"
        elif action in ("seek", "restart"):
            target = float(body.get("position", 0)) if action == "seek" else 0.0
            duration = ITEMS[self.item][2]
            self.set_position(min(target, duration) if duration else target)
            self.phase, self.seeking, self.due = "loading", True, time.monotonic() + 0.5
        elif action == "subtitles":
            self.mode = body.get("mode", "dual")
        elif action in ("quality", "codec"):
            if action == "quality":
                self.quality = body.get("mode", "auto")
            else:
                self.codec = "h264" if body.get("mode") == "h264" else "hevc"
            self.set_position(position)
            self.new_stream()
        elif action == "retrySubtitle":
            self.waiting = self.retry = False
            self.captions = self.playing = True
            self.set_position(position)
        elif action == "skipSubtitleWait":
            self.waiting = self.retry = False
            self.playing = True
            self.set_position(position)
        else:
            return 400, "Mac 不认识这个操作：%s" % action
        self.change()
        return 200, None

    def playlist_text(self, item):
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2"]
        duration = ITEMS[item][2]
        if duration:
            first, count = 0, int(math.ceil(duration / SEGMENT))
            lines += ["#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MEDIA-SEQUENCE:0"]
        else:
            position = self.now_position() if item == self.item else 0.0
            first, count = max(0, int(position // SEGMENT) - 3), 4
            lines += ["#EXT-X-MEDIA-SEQUENCE:%d" % first, "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % first]
        for index in range(first, first + count):
            if index > first:
                lines.append("#EXT-X-DISCONTINUITY")
            lines += ["#EXTINF:2.000,", "seg%d.ts" % index]
        if duration:
            lines.append("#EXT-X-ENDLIST")
        return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    mac = None
    segment = b""

    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        token = self.headers.get("Authorization", "")[len("Bearer "):]
        if token in self.mac.tokens:
            return True
        self.send(401, {"error": "配对已失效，请在电视上重新输入配对码"})
        return False

    def read(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        mac = self.mac
        if self.path == "/state":
            if not self.authorized():
                return
            with mac.lock:
                for name in ("X-Video", "X-HDR", "X-Range", "X-Playlist"):
                    value = self.headers.get(name, "")
                    if mac.headers.get(name) != value:
                        mac.headers[name] = value
                        print("%s: %s" % (name, value), flush=True)
                mac.tick()
                mac.follow(self.headers.get("X-Clock", ""))
                body = mac.snapshot()
            self.send(200, body)
            return
        parts = self.path.split("/")
        if len(parts) == 4 and parts[1] == "stream":
            with mac.lock:
                item = mac.streams.get(parts[2])
                text = mac.playlist_text(item) if item and parts[3] == "index.m3u8" else None
            if text is not None:
                self.send(200, text.encode(), "application/vnd.apple.mpegurl")
                return
            if item and parts[3].startswith("seg") and parts[3].endswith(".ts"):
                self.send(200, self.segment, "video/mp2t")
                return
        self.send(404, {"error": "没有这个地址"})

    def do_POST(self):
        mac = self.mac
        body = self.read()
        if self.path == "/pair":
            with mac.lock:
                if str(body.get("code", "")) != mac.code:
                    self.send(403, {"error": "配对码不正确，请核对 Mac 上显示的 6 位数字"})
                    return
                token = secrets.token_hex(16)
                mac.tokens.add(token)
            print("paired", flush=True)
            self.send(200, {"token": token})
        elif self.path == "/control":
            if not self.authorized():
                return
            with mac.lock:
                status, error = mac.control(body)
            print("control %s -> %d" % (json.dumps(body, ensure_ascii=False), status), flush=True)
            self.send(status, {"error": error} if error else {})
        else:
            self.send(404, {"error": "没有这个地址"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--code", default="%06d" % random.randrange(1000000))
    args = parser.parse_args()
    Handler.mac = Mac(args.code)
    with open(MEDIA, "rb") as media:
        Handler.segment = media.read()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in Mac on 127.0.0.1:%d · pairing code %s" % (args.port, args.code), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
