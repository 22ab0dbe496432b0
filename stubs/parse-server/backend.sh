#!/usr/bin/env bash
# The app's backend for local runs and tests: parse-server on PostgreSQL with the app's cloud code,
# written from the app's calls.
# Usage: stubs/parse-server/backend.sh <command> [args...]
# Installs what is missing (postgresql, node_modules), starts PostgreSQL 15 "main" and parse-server
# on http://127.0.0.1:1337/parse unless already running, runs <command> in the current directory,
# then stops only what it started and exits with the command's exit code. Runs as root.
set -eu
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
LOG="$DIR/server.log"
HEALTH=http://127.0.0.1:1337/parse/health
[ $# -gt 0 ] || { echo "usage: $0 <command> [args...]" >&2; exit 2; }

NODE_PID= STARTED_PG= CMD_PID=
cleanup() {
  if [ -n "$CMD_PID" ]; then kill "$CMD_PID" 2>/dev/null || true; fi
  if [ -n "$NODE_PID" ]; then kill "$NODE_PID" 2>/dev/null || true; wait "$NODE_PID" 2>/dev/null || true; fi
  if [ -n "$STARTED_PG" ]; then pg_ctlcluster 15 main stop || true; fi
}
trap cleanup EXIT
trap 'exit 130' INT; trap 'exit 143' TERM

if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund)

pg_lsclusters -h | awk '$1=="15" && $2=="main"' | grep -q . || pg_createcluster 15 main
if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
  pg_ctlcluster 15 main start && STARTED_PG=1
fi
psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='fwd'")" = 1 ] || psql_pg "CREATE ROLE fwd LOGIN PASSWORD 'fwd'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='fwdsportscard'")" = 1 ] || psql_pg "CREATE DATABASE fwdsportscard OWNER fwd"

if ! curl -sf -m 2 "$HEALTH" >/dev/null; then
  (cd "$DIR" && exec node index.js) >"$LOG" 2>&1 &
  NODE_PID=$!
  for _ in $(seq 60); do
    curl -sf -m 2 "$HEALTH" >/dev/null && break
    kill -0 "$NODE_PID" 2>/dev/null || { echo "parse-server exited, see $LOG:" >&2; tail -20 "$LOG" >&2; exit 1; }
    sleep 1
  done
  curl -sf -m 2 "$HEALTH" >/dev/null || { echo "parse-server not healthy after 60 s, see $LOG" >&2; exit 1; }
fi

set +e
"$@" <&0 &   # run in the background (stdin kept) so a TERM/INT to this script is handled at once
CMD_PID=$!
wait "$CMD_PID"
rc=$?
CMD_PID=
exit $rc
