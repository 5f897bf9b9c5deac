#!/usr/bin/env bash
# Stand-ins, on this machine, for the servers the app talks to (see README):
# - the wallpaper database: a private MariaDB instance on 127.0.0.1 that takes the app's user over
#   TLS only, loaded with the schema (src/main/sql/wallpaper.sql) and the stand-in rows
#   (stubs/wallpapers.sql), reached with the settings of src/main/resources/database.properties;
# - the media host (and later the weather API): stubs/https_server.py on 127.0.0.1:443.
# One CA made at run time signs the server certificate; the JVM trusts it through
# target/stand-ins/truststore.p12 and maps the hosts' names to 127.0.0.1 through
# target/stand-ins/hosts (both given to the test JVM by the pom).
# Usage: stubs/stand-ins.sh start | stop | stop-database | run COMMAND...
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
state=$top/target/stand-ins
db=$state/db
setting() { sed -n "s/^$1=//p" "$top/src/main/resources/database.properties"; }
port=$(setting port) name=$(setting name) user=$(setting user) password=$(setting password)
sql() { mariadb --no-defaults --socket="$db/s.sock" -uroot "$@"; }

certificates() {
  [ -f "$state/truststore.p12" ] && return
  mkdir -p "$state" && cd "$state"
  openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/CN=Stand-in CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost" 2>/dev/null
  printf 'subjectAltName=DNS:wallpaper-media.example,DNS:api.openweathermap.org,DNS:localhost,IP:127.0.0.1\n' > san.ext
  openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out server.pem -days 30 \
    -extfile san.ext 2>/dev/null
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  keytool -importkeystore -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
    -destkeystore truststore.p12 -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
  keytool -importcert -alias stand-in-ca -file ca.pem -keystore truststore.p12 -storepass changeit -noprompt >/dev/null 2>&1
  printf '127.0.0.1 wallpaper-media.example api.openweathermap.org localhost\n' > hosts
  cd "$top"
}

start_database() {
  command -v mariadbd >/dev/null || {
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null; }
  sql -e 'SELECT 1' >/dev/null 2>&1 && return
  rm -rf "$db" && mkdir -p "$db"
  mariadb-install-db --no-defaults --user=root --datadir="$db" --auth-root-authentication-method=socket \
    --skip-test-db >/dev/null
  mariadbd --no-defaults --user=root --datadir="$db" --socket="$db/s.sock" --pid-file="$db/pid" \
    --port="$port" --bind-address=127.0.0.1 --skip-name-resolve \
    --ssl-cert="$state/server.pem" --ssl-key="$state/server.key" >"$state/mariadb.log" 2>&1 &
  for _ in $(seq 50); do sql -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.2; done
  sql -e "CREATE DATABASE $name; CREATE USER '$user'@'%' IDENTIFIED BY '$password' REQUIRE SSL;
          GRANT ALL ON $name.* TO '$user'@'%';"
  sql "$name" < "$top/src/main/sql/wallpaper.sql"
  sql "$name" < "$top/stubs/wallpapers.sql"
}

start_https() {
  [ -f "$state/https.pid" ] && kill -0 "$(cat "$state/https.pid")" 2>/dev/null && return
  python3 "$top/stubs/https_server.py" "$state/server.pem" "$state/server.key" >"$state/https.log" 2>&1 &
  echo $! > "$state/https.pid"
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
}

stop_database() {
  sql -e 'SELECT 1' >/dev/null 2>&1 && mariadb-admin --no-defaults --socket="$db/s.sock" -uroot shutdown || true
}

stop() {
  stop_database
  [ -f "$state/https.pid" ] && kill "$(cat "$state/https.pid")" 2>/dev/null || true
  rm -f "$state/https.pid"
}

case "${1:-}" in
  start) certificates; start_database; start_https ;;
  stop) stop ;;
  stop-database) stop_database ;;
  run) shift; certificates; start_database; start_https; trap stop EXIT; "$@" ;;
  *) echo "usage: $0 start | stop | stop-database | run COMMAND..." >&2; exit 2 ;;
esac
