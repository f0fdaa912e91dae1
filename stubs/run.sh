#!/usr/bin/env bash
# Starts the local stand-in for the document server (building it first if needed).
# It prints "PORT <n>" once it listens on 127.0.0.1. Arguments go to the server:
#   --port N (0 = any free port, the default)  --data DIR  --users FILE  --outbox DIR
#   --https-port N (also listen with TLS, on the build's test certificate; prints "HTTPS PORT <n>" first)
set -euo pipefail
cd "$(dirname "$0")"
jar=target/cmis-server.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src -newer "$jar" -print -quit)" ]; then
    mvn -q -B package >&2
fi
exec java -jar "$jar" "$@"
