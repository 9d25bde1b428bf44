#!/usr/bin/env python3
"""Stand-in for the YouTube (InnerTube) and Spotify web services, for tests and the start command.

Not the real services: a small HTTP server on this machine that answers the requests the app sends
(through Api.client, which the system property solrelio.stub points here; the original host comes in
the header X-Original-Host) from its own catalogue file, catalogue.json beside this file:
  POST /youtubei/v1/visitor_id   a visitor id
  POST /youtubei/v1/search       catalogue videos whose title and artist hold every word of the query;
                                 music client (music.youtube.com): songs and videos, web client: all
  POST /youtubei/v1/player       playability and streamingData whose audio URLs point back here
  POST /youtubei/v1/browse       a catalogue playlist, in pages with continuations
  GET  /videoplayback?id=…       MP3 bytes made from the id, with HTTP Range (206)
  GET  /vi/<id>/hqdefault.png    a one-colour thumbnail
  GET  /embed/<kind>/<id>, /<kind>/<id>   Spotify embed and page HTML of catalogue playlists, albums, tracks
Control: GET /_stub/requests (what was asked, with Range headers), GET /_stub/config?ignoreRange=1|0,
GET /_stub/reset.
Run: python3 stubs/youtube_stub.py [--port N]   (0 or none: a free port; prints "PORT <n>")
"""
import hashlib, html, json, os, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json'), encoding='utf-8'))
VIDEOS = {v['id']: v for v in CAT['videos']}
PAGE = 2
state = {'ignore_range': False, 'log': []}
lock = threading.Lock()


def runs(text):
    return {'runs': [{'text': text}]}


def mmss(s):
    return '%d:%02d' % (s // 60, s % 60)


def matches(v, query):
    hay = (v['title'] + ' ' + v['artist']).lower()
    words = query.lower().split()
    return bool(words) and all(w in hay for w in words)


def audio_bytes(v):
    """An ID3 tag, then MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes) whose payload comes
    from the id; an entry with "audio": false gets an HTML page instead."""
    size = v.get('bytes', 200000)
    if not v.get('audio', True):
        page = b'<!DOCTYPE html><html><body>Kein Audio</body></html>'
        return (page * (size // len(page) + 1))[:size]
    out, block = bytearray(b'ID3\x03\0\0\0\0\0\0'), hashlib.sha256(v['id'].encode()).digest()
    while len(out) < size:
        block = hashlib.sha256(block).digest()
        out += b'\xff\xfb\x90\xc4' + (block * 13)[:413]
    return bytes(out[:size])


def png(rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * 8 for _ in range(8))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 8, 8, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def base(self):
        return 'http://127.0.0.1:%d' % self.server.server_address[1]

    def thumb(self, vid):
        return {'thumbnails': [{'url': '%s/vi/%s/hqdefault.png' % (self.base(), vid), 'width': 480, 'height': 360}]}

    def send(self, code, body, ctype='application/json', headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def record(self, url):
        with lock:
            state['log'].append({'method': self.command, 'path': url.path, 'query': url.query,
                                 'range': self.headers.get('Range'), 'host': self.headers.get('X-Original-Host')})

    # ── YouTube ──
    def do_POST(self):
        url = urlparse(self.path)
        self.record(url)
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        endpoint = url.path.rsplit('/', 1)[-1]
        if endpoint == 'visitor_id':
            return self.send(200, {'responseContext': {'visitorData': 'Cgt2eWJlLXN0dWI%3D'}})
        if endpoint == 'search':
            return self.search(body.get('query', ''), self.headers.get('X-Original-Host') == 'music.youtube.com')
        if endpoint == 'player':
            return self.player(body.get('videoId', ''))
        if endpoint == 'browse':
            return self.browse(body)
        self.send(404, {'error': {'code': 404, 'message': 'Unbekannter Endpunkt'}})

    def search(self, query, music):
        kinds = ('song', 'video') if music else ('song', 'video', 'web')
        hits = [v for v in CAT['videos'] if v['kind'] in kinds and matches(v, query)]
        if music:
            items = [{'musicResponsiveListItemRenderer': {
                'thumbnail': {'musicThumbnailRenderer': {'thumbnail': self.thumb(v['id'])}},
                'flexColumns': [
                    {'musicResponsiveListItemFlexColumnRenderer': {'text': {'runs': [{'text': v['title'], 'navigationEndpoint': {
                        'watchEndpoint': {'videoId': v['id'], 'watchEndpointMusicSupportedConfigs': {'watchEndpointMusicConfig': {
                            'musicVideoType': 'MUSIC_VIDEO_TYPE_ATV' if v['kind'] == 'song' else 'MUSIC_VIDEO_TYPE_OMV'}}}}}]}}},
                    {'musicResponsiveListItemFlexColumnRenderer': {'text': {'runs': [
                        {'text': v['artist']}, {'text': ' • '}, {'text': mmss(v['seconds'])}]}}}],
                'playlistItemData': {'videoId': v['id']}}} for v in hits]
            return self.send(200, {'contents': {'tabbedSearchResultsRenderer': {'tabs': [{'tabRenderer': {'content': {
                'sectionListRenderer': {'contents': [{'musicShelfRenderer': {'contents': items}}]}}}}]}}})
        items = [{'videoRenderer': {'videoId': v['id'], 'title': runs(v['title']), 'ownerText': runs(v['artist']),
                                    'lengthText': {'simpleText': mmss(v['seconds'])}, 'thumbnail': self.thumb(v['id'])}} for v in hits]
        self.send(200, {'contents': {'twoColumnSearchResultsRenderer': {'primaryContents': {'sectionListRenderer': {
            'contents': [{'itemSectionRenderer': {'contents': items}}]}}}}})

    def player(self, vid):
        v = VIDEOS.get(vid)
        if v is None:
            return self.send(200, {'playabilityStatus': {'status': 'ERROR', 'reason': 'Dieses Video ist nicht verfügbar.'}})
        if v.get('playability', 'OK') != 'OK':
            return self.send(200, {'playabilityStatus': {'status': v['playability'], 'reason': v.get('reason', '')}})
        size = len(audio_bytes(v))
        link = '%s/videoplayback?id=%s&itag=%%d' % (self.base(), vid)
        self.send(200, {'playabilityStatus': {'status': 'OK'}, 'streamingData': {'expiresInSeconds': '21540', 'adaptiveFormats': [
            {'itag': 134, 'mimeType': 'video/mp4; codecs="avc1.4d401e"', 'bitrate': 300000, 'url': link % 134},
            {'itag': 140, 'mimeType': 'audio/mpeg', 'bitrate': 128000, 'contentLength': str(size), 'url': link % 140},
            {'itag': 251, 'mimeType': 'audio/webm; codecs="opus"', 'bitrate': 160000, 'signatureCipher': 's=verschluesselt&url=' + link % 251}]}})

    def browse(self, body):
        if 'continuation' in body:
            pid, _, offset = body['continuation'].rpartition(':')
            offset = int(offset or 0)
        else:
            pid, offset = body.get('browseId', '')[2:], 0
        pl = next((p for p in CAT['playlists'] if p['id'] == pid), None)
        if pl is None:
            return self.send(404, {'error': {'code': 404, 'message': 'Playlist nicht gefunden'}})
        items = []
        for vid in pl['videos'][offset:offset + PAGE]:
            v = VIDEOS[vid]
            items.append({'playlistVideoRenderer': {'videoId': vid, 'title': runs(v['title']), 'shortBylineText': runs(v['artist']),
                                                    'lengthSeconds': str(v['seconds']), 'thumbnail': self.thumb(vid)}})
        if offset + PAGE < len(pl['videos']):
            items.append({'continuationItemRenderer': {'continuationEndpoint': {'continuationCommand': {
                'token': '%s:%d' % (pid, offset + PAGE), 'request': 'CONTINUATION_REQUEST_TYPE_BROWSE'}}}})
        if offset:
            return self.send(200, {'onResponseReceivedActions': [{'appendContinuationItemsAction': {'continuationItems': items}}]})
        self.send(200, {'metadata': {'playlistMetadataRenderer': {'title': pl['title']}},
                        'contents': {'twoColumnBrowseResultsRenderer': {'tabs': [{'tabRenderer': {'content': {'sectionListRenderer': {
                            'contents': [{'itemSectionRenderer': {'contents': [{'playlistVideoListRenderer': {'contents': items}}]}}]}}}}]}}})

    # ── GET: media, thumbnails, Spotify, control ──
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split('/') if p]
        if url.path == '/_stub/requests':
            with lock:
                return self.send(200, list(state['log']))
        if url.path == '/_stub/config':
            state['ignore_range'] = q.get('ignoreRange') == '1'
            return self.send(200, {'ignoreRange': state['ignore_range']})
        if url.path == '/_stub/reset':
            with lock:
                state['log'].clear()
            state['ignore_range'] = False
            return self.send(200, {'ok': True})
        self.record(url)
        if url.path == '/videoplayback' and q.get('id') in VIDEOS:
            return self.media(audio_bytes(VIDEOS[q['id']]))
        if len(parts) == 3 and parts[0] == 'vi':
            digest = hashlib.sha256(parts[1].encode()).digest()
            return self.send(200, png(digest[:3]), 'image/png')
        if len(parts) == 3 and parts[0] == 'embed':
            return self.spotify_embed(parts[1], parts[2])
        if len(parts) == 2:
            return self.spotify_page(parts[0], parts[1])
        self.send(404, '<html><body>Nicht gefunden</body></html>', 'text/html')

    def media(self, data):
        rng = self.headers.get('Range')
        if rng and not state['ignore_range'] and rng.startswith('bytes='):
            start, _, end = rng[6:].partition('-')
            start = int(start)
            end = min(int(end), len(data) - 1) if end else len(data) - 1
            if start >= len(data) or start > end:
                return self.send(416, b'', 'audio/mpeg', [('Content-Range', 'bytes */%d' % len(data))])
            return self.send(206, data[start:end + 1], 'audio/mpeg', [('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data))), ('Accept-Ranges', 'bytes')])
        self.send(200, data, 'audio/mpeg', [('Accept-Ranges', 'none' if state['ignore_range'] else 'bytes')])

    def spotify_entity(self, kind, sid):
        return next((e for e in CAT['spotify'].get(kind + 's', []) if e['id'] == sid), None)

    def spotify_embed(self, kind, sid):
        e = self.spotify_entity(kind, sid)
        if e is None or not e.get('embed'):
            return self.send(404, '<html><body>Nicht gefunden</body></html>', 'text/html')
        data = {'props': {'pageProps': {'state': {'data': {'entity': {'name': e['name'], 'title': e['name'], 'trackList': [
            {'title': t, 'subtitle': a or e.get('artist', '')} for t, a in e['tracks']]}}}}}}
        page = '<html><head><title>%s</title></head><body><script id="__NEXT_DATA__" type="application/json">%s</script></body></html>'
        self.send(200, page % (html.escape(e['name']), json.dumps(data, ensure_ascii=False)), 'text/html; charset=utf-8')

    def spotify_page(self, kind, sid):
        e = self.spotify_entity(kind, sid)
        if e is None:
            return self.send(404, '<html><body>Nicht gefunden</body></html>', 'text/html')
        esc = html.escape
        if kind == 'track':
            meta = '<meta property="og:title" content="%s"/><meta property="og:description" content="%s · %s · Song · 2024"/>' % (
                esc(e['title']), esc(e['artist']), esc(e['album']))
            return self.send(200, '<html><head>%s</head><body></body></html>' % meta, 'text/html; charset=utf-8')
        title = e['name'] + (' – Album von %s | Spotify' % e['artist'] if kind == 'album' else '')
        rows = ''.join('<div data-testid="tracklist-row"><a href="/track/t%d"><div dir="auto">%s</div></a>%s</div>' % (
            i, esc(t), '<span><a href="/artist/a%d">%s</a></span>' % (i, esc(a)) if a else '') for i, (t, a) in enumerate(e['tracks']))
        self.send(200, '<html><head><meta property="og:title" content="%s"/></head><body>%s</body></html>' % (esc(title), rows),
                  'text/html; charset=utf-8')

    do_HEAD = do_GET


if __name__ == '__main__':
    port = int(sys.argv[sys.argv.index('--port') + 1]) if '--port' in sys.argv else 0
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    print('PORT %d' % server.server_address[1], flush=True)
    server.serve_forever()
