#!/bin/bash
# Starts or stops the servers the app calls, on 127.0.0.1: the backend stand-in (server.py:
# ports 443, 4984, 80, 20000) and prosody for chat (5222, domain chat.messaging.example).
# Run directory target/servers (logs, pids, prosody's data); each start begins with empty state.
set -e
cd "$(dirname "$0")/../.."
run=$PWD/target/servers
export HUB_CHAT_DIR=$run/chat
export HUB_CHAT_MODULES=$PWD/stubs/server/prosody
cfg=$PWD/stubs/server/prosody/prosody.cfg.lua

stop() {
    for name in server prosody; do
        if [ -f "$run/$name.pid" ]; then
            pid=$(cat "$run/$name.pid")
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.1
            done
            rm -f "$run/$name.pid"
        fi
    done
}

listening() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

case "$1" in
start)
    stop
    sh stubs/server/make-cert.sh target
    for port in 443 80 4984 20000 5222; do
        if listening $port; then
            echo "port $port on 127.0.0.1 is already in use" >&2
            exit 1
        fi
    done
    rm -rf "$HUB_CHAT_DIR"
    mkdir -p "$HUB_CHAT_DIR/data" "$HUB_CHAT_DIR/certs"
    prosody --config "$cfg" -F >"$run/prosody.out" 2>&1 &
    echo $! >"$run/prosody.pid"
    python3 stubs/server/server.py --cert target/server.pem --prosody-config "$cfg" >"$run/server.log" 2>&1 &
    echo $! >"$run/server.pid"
    for _ in $(seq 100); do
        if listening 443 && listening 80 && listening 4984 && listening 20000 && listening 5222; then
            exit 0
        fi
        sleep 0.2
    done
    echo "servers did not start: see $run/server.log and $HUB_CHAT_DIR/prosody.log" >&2
    stop
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
