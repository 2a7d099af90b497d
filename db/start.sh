#!/usr/bin/env bash
# Installs Debian's PostgreSQL if missing, starts its cluster and creates the role and the database
# that src/main/resources/etl.properties names. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."

prop() { sed -n "s/^$1=//p" src/main/resources/etl.properties; }
db=$(prop jdbc.url | sed 's#.*/##; s#?.*##')
user=$(prop jdbc.user)
password=$(prop jdbc.password)

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start

sql() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" = 1 ] \
  || sql "CREATE ROLE $user LOGIN PASSWORD '$password'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] \
  || sql "CREATE DATABASE $db OWNER $user"
echo "PostgreSQL $version: database $db, role $user"
