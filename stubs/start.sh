#!/bin/bash
# Starts the stand-ins the app talks to on this machine: prosody (XMPP, 127.0.0.1:5222, the seeded users
# registered) and stubs/app_server.py (the app's server, 127.0.0.1:8765). Both are restarted on each run
# (the app server's data seeded anew). Logs: /tmp/cracknel-prosody/, /tmp/cracknel-app-server.log.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
CFG=$HERE/prosody.cfg.lua
D=/tmp/cracknel-prosody

# Waits until 127.0.0.1:$1 accepts a connection (10 s at most).
wait_port() {
    for _ in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0
        sleep 0.1
    done
    echo "nothing listens on 127.0.0.1:$1" >&2; return 1
}

# Stops the process whose id the file $1 holds, if there is one, and waits until it has ended.
stop_pid() {
    [ -f "$1" ] || return 0
    PID=$(cat "$1")
    kill "$PID" 2>/dev/null || true
    while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
}

service prosody stop >/dev/null 2>&1 || true
stop_pid $D/prosody.pid
rm -rf $D/data
mkdir -p $D/data $D/certs
for U in alice bob support; do prosodyctl --config "$CFG" register $U localhost $U-pass; done
setsid nohup prosody --config "$CFG" -F >$D/stdout.log 2>&1 </dev/null &
wait_port 5222

stop_pid $D/app-server.pid
setsid nohup python3 "$HERE/app_server.py" >/tmp/cracknel-app-server.log 2>&1 </dev/null &
echo $! >$D/app-server.pid
wait_port 8765
echo "prosody on 127.0.0.1:5222, app server on 127.0.0.1:8765"
