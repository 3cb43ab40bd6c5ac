#!/usr/bin/env bash
# Database servers for the database tests: MariaDB and PostgreSQL from Debian's packages.
#   .ci/db-setup.sh start   installs them if missing, starts them and creates a test database and
#                           user in each; prints the settings as "export NAME=value" lines on stdout
#                           (eval them); progress goes to stderr.
#   .ci/db-setup.sh stop    stops both servers.
# Settings (environment, with defaults): DB_HOST=127.0.0.1, MARIADB_PORT=3306, PG_PORT=5432,
# DB_NAME=tdm_test, DB_USER=tdm_test, DB_PASSWORD=tdm_test.
set -euo pipefail

DB_HOST=${DB_HOST:-127.0.0.1}
MARIADB_PORT=${MARIADB_PORT:-3306}
PG_PORT=${PG_PORT:-5432}
DB_NAME=${DB_NAME:-tdm_test}
DB_USER=${DB_USER:-tdm_test}
DB_PASSWORD=${DB_PASSWORD:-tdm_test}

log() { echo "db-setup: $*" >&2; }
root() { if [ "$(id -u)" -eq 0 ]; then "$@"; else sudo "$@"; fi; }
pg_version() { ls /usr/lib/postgresql | sort -n | tail -1; }

install_missing() {
    local missing=()
    dpkg -s mariadb-server >/dev/null 2>&1 || missing+=(mariadb-server)
    dpkg -s postgresql >/dev/null 2>&1 || missing+=(postgresql)
    if [ ${#missing[@]} -gt 0 ]; then
        log "installing ${missing[*]}"
        root apt-get update -q >&2
        root env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}" >&2
    fi
}

start_mariadb() {
    if ! root mariadb-admin ping >/dev/null 2>&1; then
        log "starting MariaDB on $DB_HOST:$MARIADB_PORT"
        root install -d -o mysql -g mysql /run/mysqld
        [ -d /var/lib/mysql/mysql ] || root mariadb-install-db --user=mysql >&2
        root bash -c "nohup mariadbd-safe --bind-address='$DB_HOST' --port='$MARIADB_PORT' >/dev/null 2>&1 &"
        for _ in $(seq 60); do root mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
    fi
    root mariadb-admin ping >/dev/null 2>&1 || { log "MariaDB did not start"; exit 1; }
    # Over the socket as root (Debian's unix_socket login); the tests connect over TCP.
    root mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'%' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'%';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
SQL
}

start_postgresql() {
    local v; v=$(pg_version)
    pg_lsclusters -h | awk '{print $1, $2}' | grep -qx "$v main" || root pg_createcluster "$v" main >&2
    root pg_conftool "$v" main set port "$PG_PORT"
    echo "listen_addresses = '$DB_HOST'" | root tee "/etc/postgresql/$v/main/conf.d/tdm-test.conf" >/dev/null
    if ! pg_lsclusters -h | awk -v v="$v" '$1 == v && $2 == "main" {print $4}' | grep -q online; then
        log "starting PostgreSQL $v on $DB_HOST:$PG_PORT"
        root pg_ctlcluster "$v" main start >&2
    fi
    local psql=(root runuser -u postgres -- psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -qtA)
    for _ in $(seq 30); do "${psql[@]}" -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done
    if [ "$("${psql[@]}" -c "select 1 from pg_roles where rolname = '$DB_USER'")" != 1 ]; then
        "${psql[@]}" -c "create role \"$DB_USER\" login password '$DB_PASSWORD'"
    else
        "${psql[@]}" -c "alter role \"$DB_USER\" login password '$DB_PASSWORD'"
    fi
    if [ "$("${psql[@]}" -c "select 1 from pg_database where datname = '$DB_NAME'")" != 1 ]; then
        "${psql[@]}" -c "create database \"$DB_NAME\" owner \"$DB_USER\""
    fi
}

stop_all() {
    if root mariadb-admin ping >/dev/null 2>&1; then log "stopping MariaDB"; root mariadb-admin shutdown; fi
    local v; v=$(pg_version)
    if pg_lsclusters -h | awk -v v="$v" '$1 == v && $2 == "main" {print $4}' | grep -q online; then
        log "stopping PostgreSQL $v"; root pg_ctlcluster "$v" main stop >&2
    fi
}

case "${1:-start}" in
    start)
        install_missing
        start_mariadb
        start_postgresql
        for n in DB_HOST MARIADB_PORT PG_PORT DB_NAME DB_USER DB_PASSWORD; do echo "export $n=${!n}"; done
        ;;
    stop) stop_all ;;
    *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
