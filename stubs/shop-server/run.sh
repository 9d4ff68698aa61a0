#!/usr/bin/env bash
# Runs a command with the stand-in shop server (server.py) up on 127.0.0.1:80/443.
#   bash stubs/shop-server/run.sh CMD ARGS...
# Makes, if missing, in stubs/shop-server/run/: cert.pem/key.pem (self-signed for
# www.shop.example and www.appserver.example), trust.p12 (PKCS12 trust store,
# password changeit) and hosts (for -Djdk.net.hosts.file). The server's data dir
# run/data is wiped at each start; its log goes to run/server.log.
set -euo pipefail
if [ $# -eq 0 ]; then
  echo "usage: bash stubs/shop-server/run.sh CMD ARGS..." >&2
  exit 2
fi
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
run="$here/run"
mkdir -p "$run"

if [ ! -s "$run/cert.pem" ] || [ ! -s "$run/key.pem" ]; then
  out=$(openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
    -keyout "$run/key.pem" -out "$run/cert.pem" -subj "/CN=www.shop.example" \
    -addext "subjectAltName=DNS:www.shop.example,DNS:www.appserver.example" 2>&1) \
    || { echo "$out" >&2; exit 1; }
  rm -f "$run/trust.p12"
fi
if [ ! -s "$run/trust.p12" ]; then
  out=$(keytool -importcert -noprompt -storetype PKCS12 -storepass changeit -alias shop \
    -file "$run/cert.pem" -keystore "$run/trust.p12" 2>&1) || { echo "$out" >&2; exit 1; }
fi
if [ ! -s "$run/hosts" ]; then
  printf '127.0.0.1 www.shop.example\n127.0.0.1 www.appserver.example\n127.0.0.1 localhost\n' >"$run/hosts"
fi

rm -rf "$run/data"
"${PYTHON:-python3}" "$here/server.py" --cert "$run/cert.pem" --key "$run/key.pem" \
  --data "$run/data" 2>"$run/server.log" &
server_pid=$!
stop_server() {
  kill "$server_pid" 2>/dev/null || true
  wait "$server_pid" 2>/dev/null || true
}
trap stop_server EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in $(seq 1 100); do
  if port_open 80 && port_open 443; then break; fi
  if ! kill -0 "$server_pid" 2>/dev/null; then break; fi
  sleep 0.1
done
if ! kill -0 "$server_pid" 2>/dev/null || ! port_open 80 || ! port_open 443; then
  echo "run.sh: shop stand-in server did not start on 127.0.0.1:80/443; its log:" >&2
  cat "$run/server.log" >&2
  exit 1
fi

set +e
"$@"
exit $?
