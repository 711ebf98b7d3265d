#!/usr/bin/env bash
# Starts the app's backend on this machine: PostgreSQL (Debian's, a cluster run as the postgres
# user on 127.0.0.1) and parse-server (from npm) on http://127.0.0.1:1337/parse. Stop: stop.sh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pgbin=/usr/lib/postgresql/15/bin
pgdata=${PGDATA:-/var/tmp/brobet-pg}
pgport=${PGPORT:-5433}
health=http://127.0.0.1:1337/parse/health

if curl -fs "$health" >/dev/null; then echo "parse-server already running"; exit 0; fi

if [ ! -x "$pgbin/initdb" ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15
fi
if [ ! -f "$pgdata/PG_VERSION" ]; then
  mkdir -p "$pgdata" && chown postgres "$pgdata"
  runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -U postgres --auth=trust >/dev/null
fi
if ! runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" status >/dev/null; then
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -w -l "$pgdata/log" \
    -o "-p $pgport -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql -h 127.0.0.1 -p "$pgport" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'brobet'" | grep -q 1 \
  || psql -h 127.0.0.1 -p "$pgport" -U postgres -qc "CREATE DATABASE brobet"

cd "$here"
[ -d node_modules ] || npm ci --no-audit --no-fund
DATABASE_URI="postgres://postgres@127.0.0.1:$pgport/brobet" nohup node server.js >>server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  if curl -fs "$health" >/dev/null; then echo "parse-server on http://127.0.0.1:1337/parse"; exit 0; fi
  sleep 1
done
echo "parse-server did not answer; see $here/server.log" >&2
exit 1
