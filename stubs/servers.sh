#!/usr/bin/env bash
# Starts (and stops) the servers the CRM provider uses, all on 127.0.0.1:
#   MariaDB 3306 (databases crm, jiayouxueba, jiayouxuebaGoods, scrm, customer_center; user crm/crm),
#   Redis 6379, ZooKeeper 2181;
#   from stubs/servers (its own Maven project, built here when its sources changed): MongoDB 27017
#   (mongo-java-server, in memory), Elasticsearch 6.8.9 HTTP 9200 / transport 9300 (cluster "elasticsearch"),
#   Kafka 9092 (KRaft, controller 9093), and the HTTP stand-ins: Aliyun STS+OSS 18080, SCRM manager 18081,
#   JYXB 18082, Houda applet service 18083.
# usage: stubs/servers.sh start|stop
# start installs what is missing (apt-get), starts what is not running yet and is safe to run twice;
# stop ends only what start started (pid files under $STATE; logs there too).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/.." && pwd)
STATE=${CRM_SERVERS_STATE:-/tmp/crm-servers}
mkdir -p "$STATE"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_port() {
    for _ in $(seq 1 "${2:-120}"); do port_open "$1" && return 0; sleep 1; done
    echo "port $1 did not open" >&2; return 1
}

install_missing() {
    local pkgs=()
    command -v mariadbd >/dev/null || pkgs+=(mariadb-server)
    command -v redis-server >/dev/null || pkgs+=(redis-server)
    [ -x /usr/share/zookeeper/bin/zkServer.sh ] || pkgs+=(zookeeper)
    if [ ${#pkgs[@]} -gt 0 ]; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${pkgs[@]}" >/dev/null
    fi
}

start_mariadb() {
    if ! port_open 3306; then
        # data under $STATE beside the other servers' data, so that rows and the files they name stay together
        [ -d "$STATE/mysql/mysql" ] || mariadb-install-db --user=mysql --datadir="$STATE/mysql" >/dev/null
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        mariadbd --user=mysql --datadir="$STATE/mysql" --bind-address=127.0.0.1 --port=3306 \
            --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
            --lower-case-table-names=0 --pid-file=/run/mysqld/crm-mariadb.pid >"$STATE/mariadb.log" 2>&1 &
        echo $! >"$STATE/mariadb.pid"
        wait_port 3306
    fi
    mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'crm'@'localhost' IDENTIFIED BY 'crm';
CREATE USER IF NOT EXISTS 'crm'@'127.0.0.1' IDENTIFIED BY 'crm';
GRANT ALL PRIVILEGES ON *.* TO 'crm'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'crm'@'127.0.0.1' WITH GRANT OPTION;
CREATE DATABASE IF NOT EXISTS crm DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS jiayouxueba DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS jiayouxuebaGoods DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS scrm DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS customer_center DEFAULT CHARACTER SET utf8mb4;
SQL
    load crm "$ROOT/src/main/resources/schema.sql"
    load jiayouxueba "$ROOT/src/main/resources/schema-jyxb.sql"
    load jiayouxuebaGoods "$ROOT/src/main/resources/schema-jyxb.sql"
    load scrm "$HERE/sql/scrm.sql"
    load customer_center "$HERE/sql/customer_center.sql"
}

load() {
    if [ -f "$2" ]; then mariadb -uroot "$1" < "$2"; fi
}

start_redis() {
    port_open 6379 && return 0
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
        --dir "$STATE" --pidfile "$STATE/redis.pid" --logfile "$STATE/redis.log"
    wait_port 6379
}

start_zookeeper() {
    port_open 2181 && return 0
    mkdir -p "$STATE/zookeeper/conf" "$STATE/zookeeper/data"
    cp /etc/zookeeper/conf/log4j.properties "$STATE/zookeeper/conf/" 2>/dev/null || true
    cat >"$STATE/zookeeper/conf/zoo.cfg" <<EOF
tickTime=2000
dataDir=$STATE/zookeeper/data
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
4lw.commands.whitelist=*
EOF
    nohup java -cp "$STATE/zookeeper/conf:/usr/share/java/zookeeper.jar" -Dzookeeper.log.dir="$STATE/zookeeper" \
        org.apache.zookeeper.server.ZooKeeperServerMain "$STATE/zookeeper/conf/zoo.cfg" >"$STATE/zookeeper/zookeeper.log" 2>&1 &
    echo $! >"$STATE/zookeeper.pid"
    wait_port 2181
}

SERVERS_DIR="$HERE/servers"
SERVERS_JAR="$SERVERS_DIR/target/crm-servers.jar"
# name port heap, one line each: the servers of stubs/servers
JAVA_SERVERS="mongo 27017 256m
elasticsearch 9200 512m
kafka 9092 512m
aliyun 18080 64m
scrm-manager 18081 64m
jyxb 18082 64m
houda 18083 64m"

build_servers() {
    if [ -f "$SERVERS_JAR" ] && [ -z "$(find "$SERVERS_DIR/pom.xml" "$SERVERS_DIR/src" -newer "$SERVERS_JAR" -print -quit)" ]; then
        return 0
    fi
    if ! mvn -q -B -f "$SERVERS_DIR/pom.xml" clean package >"$STATE/servers-build.log" 2>&1; then
        cat "$STATE/servers-build.log" >&2; return 1
    fi
}

# starts every server of stubs/servers whose port is closed, then waits for all of them
start_java_servers() {
    local name port heap pid
    build_servers
    while read -r name port heap; do
        port_open "$port" && continue
        nohup java -Xmx"$heap" -jar "$SERVERS_JAR" "$name" "$STATE/$name" </dev/null >"$STATE/$name.log" 2>&1 &
        echo $! >"$STATE/$name.pid"
    done <<<"$JAVA_SERVERS"
    while read -r name port heap; do
        for _ in $(seq 1 180); do
            port_open "$port" && continue 2
            pid=$(cat "$STATE/$name.pid" 2>/dev/null || true)
            if [ -n "$pid" ] && ! kill -0 "$pid" 2>/dev/null; then break; fi
            sleep 1
        done
        echo "$name did not open port $port, see $STATE/$name.log:" >&2; tail -20 "$STATE/$name.log" >&2; return 1
    done <<<"$JAVA_SERVERS"
}

stop_pid() {
    local f="$STATE/$1.pid"
    if [ -f "$f" ]; then
        local pid; pid=$(cat "$f")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
        rm -f "$f"
    fi
}

# creates each index of src/main/resources/es/<index>.json that Elasticsearch does not hold yet
create_es_indices() {
    local f
    # the HTTP port opens before the node has recovered its indices: a lookup then misses one that is there
    curl -sf -o /dev/null "http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=120s&master_timeout=120s"
    for f in "$ROOT"/src/main/resources/es/*.json; do
        [ -f "$f" ] || continue
        curl -sf -o /dev/null "http://127.0.0.1:9200/$(basename "$f" .json)" && continue
        curl -sf -o /dev/null -X PUT -H 'Content-Type: application/json' \
            --data-binary "@$f" "http://127.0.0.1:9200/$(basename "$f" .json)"
    done
}

case "${1:-}" in
    start)
        install_missing
        start_mariadb
        start_redis
        start_zookeeper
        start_java_servers
        create_es_indices
        echo "servers up"
        ;;
    stop)
        while read -r name _; do  # all at once, then wait for each
            [ -f "$STATE/$name.pid" ] && kill "$(cat "$STATE/$name.pid")" 2>/dev/null || true
        done <<<"$JAVA_SERVERS"
        while read -r name _; do stop_pid "$name"; done <<<"$JAVA_SERVERS"
        stop_pid zookeeper
        stop_pid redis
        stop_pid mariadb
        echo "servers stopped"
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
