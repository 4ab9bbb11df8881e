# A small stand-in for the app's server, for the tests and the README's start: POST /rpc on 127.0.0.1:8765.
# Python 3 stdlib only. Body {"method", "params", "session": caller's user id}; the reply is the result JSON.
# Seeded in-memory data; sendMessage also relays each stored message to the recipient through prosody.
import base64, json, math, socket, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

XMPP_ADDR, DOMAIN = ('127.0.0.1', 5222), 'localhost'
CONFIG = {'message_cost': 5, 'message_length': 100}


def user(uid, name, age, gender, coins, settings):
    images = [{'path': '/images/%s.png' % name, 'thumb': '/images/%s_thumb.png' % name}]
    return {'userId': uid, 'username': name, 'age': age, 'gender': gender, 'imagesCount': len(images),
            'coins': coins, 'settings': settings, 'country': 'de', 'config': CONFIG, 'supportUserId': 3,
            'images': images, 'xmppPassword': name + '-pass'}


def offer(oid, extra, coins, cost, provider):
    return {'offerId': oid, 'extra': extra, 'currency': 'EUR', 'coins': coins, 'cost': cost, 'provider': provider}


USERS = {1: user(1, 'alice', 28, 'female', 100, [1]), 2: user(2, 'bob', 31, 'male', 50, [1, 2]),
         3: user(3, 'support', 30, 'female', 0, [])}
TEXTS = ['Hi Bob!', 'Hi Alice, how are you?', 'Fine, thanks. And you?', '', 'Oh, a rose! Thank you!',
         'You are welcome :)', 'Coffee tomorrow?', 'Sure, at ten?', 'Ten is fine.', 'See you then!']
# Odd ids from alice to bob, even ids from bob to alice; message 4 is bob's gift.
MESSAGES = [{'id': i, 'from': 2 - i % 2, 'to': 1 + i % 2, 'ts': '2024-05-01 10:%02d:00' % i, 'text': t}
            for i, t in enumerate(TEXTS, 1)]
GIFTS = {4: '/gifts/rose.png'}
OFFERS = {('google', 'de'): [offer('1', 'coins_100', '100', '0.99', 'google'),
                             offer('2', 'coins_500', '500', '3.99', 'google')],
          ('paypal', 'de'): [offer('3', 'coins_100', '100', '0.99', 'paypal'),
                             offer('4', 'coins_500', '500', '3.99', 'paypal')]}
REPORTS, PUSH_TOKENS, PAID = [], {}, set()
LOCK = threading.Lock()


def log(*args):
    print(time.strftime('%H:%M:%S'), *args, file=sys.stderr, flush=True)


def fail(error_id):
    return {'success': False, 'id': error_id}


def page(me, p, wanted):
    """Messages between the caller and opponentId whose id passes wanted, newest first, at most limit."""
    pair = {me['userId'], int(p['opponentId'])}
    found = sorted((m for m in MESSAGES if {m['from'], m['to']} == pair and wanted(m['id'])), key=lambda m: -m['id'])
    return [{'id': m['id'], 'ismy': int(m['from'] == me['userId']), 'ts': m['ts'], 'text': m['text']}
            for m in found[:int(p['limit'])]]


def send_message(me, p):
    to, text = USERS.get(int(p['opponentId'])), p['text']
    if to is None:
        return fail(-3)
    if not text:
        return fail(-1)
    length = len(text.encode('utf-16-le')) // 2  # Java's String.length(), as the price label counts
    cost = 0 if to['userId'] == me['supportUserId'] else \
        math.ceil(length / CONFIG['message_length']) * CONFIG['message_cost']
    with LOCK:  # one send at a time, so messages are stored and relayed in id order
        if cost > me['coins']:
            return fail(-2)
        me['coins'] -= cost
        m = {'id': len(MESSAGES) + 1, 'from': me['userId'], 'to': to['userId'],
             'ts': time.strftime('%Y-%m-%d %H:%M:%S'), 'text': text}
        MESSAGES.append(m)
        relay(me, to, m)
        return {'success': True, 'id': m['id'], 'data': {'id': m['id'], 'ts': m['ts'], 'coins': me['coins']}}


def full_profile(me, p):
    u = dict(USERS[int(p['userId'])])
    if u['userId'] != me['userId']:
        u.pop('xmppPassword')  # only the user's own profile carries the XMPP password
    return u


def report(me, p):
    REPORTS.append({'userId': me['userId'], 'messageId': int(p['messageId'])})
    return {'success': True}


def push_token(me, p):
    PUSH_TOKENS[str(p['userId'])] = {'token': p.get('token'), 'platform': p['platform'], 'version': p['osVersion']}
    return {'success': True}


def gift_path(me, p):
    path = GIFTS.get(int(p['messageId']))
    return {'success': True, 'path': path} if path else fail(-1)


def mark_paid(me, p):
    PAID.add(p['token'])
    return {'success': True}


METHODS = {
    'setPushDeviceToken': push_token,
    'getOldMessages': lambda me, p: page(me, p, lambda i: int(p['endId']) < i < int(p['startId'])),
    'getNewMessages': lambda me, p: page(me, p, lambda i: i > int(p['firstMessageId'])),
    'getOffers': lambda me, p: OFFERS.get((p['provider'], p['country']), []),
    'verificationReceipt': lambda me, p: {'success': True} if p['token'] in PAID else fail(-4),
    'sendMessage': send_message,
    'getGiftPath': gift_path,
    'reportMessage': report,
    'getFullProfile': full_profile,
    'markPurchasePaid': mark_paid,  # test-only: marks a purchase token paid
    'getPushToken': lambda me, p: PUSH_TOKENS.get(str(me['userId'])),  # test-only: what was recorded
}


def element(name, ns, **children):
    inner = ''.join('<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in children.items())
    return '<%s xmlns="%s">%s</%s>' % (name, ns, inner, name)


def relay(sender, to, m):
    """Sends the message and its push to the recipient through prosody, logged in as the sender."""
    jid, image = '%s@%s' % (to['username'], DOMAIN), sender['images'][0]['path']
    chat = '<message type="chat" to="%s"><body>%s</body>%s</message>' % (jid, escape(m['text']), element(
        'message', 'urn:cracknel:message', id=m['id'], images_count=sender['imagesCount'],
        username=sender['username'], image=image, ts=m['ts'], gender=sender['gender']))
    push = '<message type="normal" to="%s">%s</message>' % (jid, element(
        'push', 'urn:cracknel:push', code=1, user_id=sender['userId'], username=sender['username'],
        image=image, text=m['text']))
    try:
        xmpp_send(sender, chat + push)
        log('relayed message', m['id'], 'to', jid)
    except (OSError, ValueError) as e:
        log('relay of message', m['id'], 'failed:', e)


def xmpp_send(sender, stanzas):
    """One short XMPP session: SASL PLAIN, bind, the stanzas, then close once the server closed too."""
    with socket.create_connection(XMPP_ADDR, timeout=5) as s:
        buf = b''

        def say(data, until):
            nonlocal buf
            s.sendall(data.encode())
            while until not in buf:
                chunk = s.recv(4096)
                buf += chunk
                if not chunk or b'<failure' in buf or b'<stream:error' in buf:
                    raise ValueError('xmpp: %r' % buf[-200:])
            buf = buf.split(until, 1)[1]

        header = ("<?xml version='1.0'?><stream:stream to='%s' xmlns='jabber:client' "
                  "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" % DOMAIN)
        plain = base64.b64encode(('\0%s\0%s' % (sender['username'], sender['xmppPassword'])).encode()).decode()
        say(header, b'</stream:features>')
        say("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>%s</auth>" % plain, b'<success')
        say(header, b'</stream:features>')
        say("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>", b'</jid>')
        say(stanzas + '</stream:stream>', b'</stream:stream>')


class Rpc(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/rpc':
            return self.reply(404, 'not found')
        try:
            req = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            return self.reply(400, 'bad request')
        me = next((u for u in USERS.values() if str(u['userId']) == str(req.get('session'))), None)
        if me is None:
            return self.reply(401, 'unknown session')
        handler = METHODS.get(req.get('method'))
        if handler is None:
            return self.reply(400, 'unknown method')
        log('rpc', req['method'], 'session', me['userId'], json.dumps(req.get('params')))
        try:
            result = handler(me, req.get('params') or {})
        except (ValueError, KeyError, TypeError) as e:
            return self.reply(400, 'bad params: %r' % e)
        self.reply(200, json.dumps(result), 'application/json')

    def reply(self, code, body, kind='text/plain'):
        data = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        log(self.address_string(), fmt % args)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 8765), Rpc).serve_forever()
