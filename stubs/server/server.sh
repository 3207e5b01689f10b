#!/bin/bash
# Starts or stops the local data server (DataServer.java) on https://localhost:${SERVER_PORT:-8443}/soccer.
# Usage: stubs/server/server.sh start|stop
cd "$(dirname "$0")/../.."
dir=target/server
port=${SERVER_PORT:-8443}
case "$1" in
start)
	mkdir -p $dir
	[ -f $dir/localhost.p12 ] || keytool -genkeypair -keyalg RSA -alias localhost -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
		-storetype PKCS12 -keystore $dir/localhost.p12 -storepass changeit -validity 3650 >/dev/null
	java stubs/server/DataServer.java $port $dir/localhost.p12 changeit stubs/server/data.txt >$dir/server.log 2>&1 &
	echo $! >$dir/pid
	for i in $(seq 60); do
		curl -sk -o /dev/null "https://localhost:$port/soccer/data_317.php?s=s" && exit 0
		kill -0 $(cat $dir/pid) 2>/dev/null || break
		sleep 0.5
	done
	echo "data server did not start, see $dir/server.log" >&2
	exit 1
	;;
stop)
	[ -f $dir/pid ] && kill $(cat $dir/pid) 2>/dev/null
	rm -f $dir/pid
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
