#!/bin/bash
# Installs (when missing) and starts PostgreSQL and Redis on localhost, then recreates database kd
# (user kd, password kd) and applies src/main/resources/schema.sql. Safe to run twice.
set -e
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v redis-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql redis-server
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main start >/dev/null 2>&1 || true
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save ''
for i in $(seq 30); do pg_isready -q -h localhost && redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
su postgres -c psql >/dev/null <<'SQL'
DROP DATABASE IF EXISTS kd WITH (FORCE);
DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'kd') THEN CREATE ROLE kd LOGIN PASSWORD 'kd'; END IF; END $$;
CREATE DATABASE kd OWNER kd;
SQL
PGPASSWORD=kd psql -q -h localhost -U kd -d kd -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
redis-cli flushall >/dev/null
