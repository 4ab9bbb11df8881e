-- Prosody 0.12 config for the stand-in XMPP server of the tests and the README's start (stubs/start.sh).
-- Loopback only, plain auth without TLS; everything it writes lives under /tmp/cracknel-prosody.
run_as_root = true
data_path = "/tmp/cracknel-prosody/data"
pidfile = "/tmp/cracknel-prosody/prosody.pid"
log = { info = "/tmp/cracknel-prosody/prosody.log" }
certificates = "/tmp/cracknel-prosody/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- offline keeps messages for users who are not online (prosody also loads it by default).
modules_enabled = { "roster", "saslauth", "offline" }
modules_disabled = { "s2s", "s2s_auth_certs" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
storage = "internal"
authentication = "internal_plain"

VirtualHost "localhost"
