#!/usr/bin/env bash
# Stops what start.sh started: parse-server, then the PostgreSQL cluster.
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/server.pid" ] && kill "$(cat "$here/server.pid")" 2>/dev/null; rm -f "$here/server.pid"
runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "${PGDATA:-/var/tmp/brobet-pg}" -m fast stop >/dev/null 2>&1
exit 0
