#!/usr/bin/env bash
# Builds and runs every test: sets up MariaDB (setup-db.sh), starts the order service stand-in
# (stubs/ShwsServlet.java) with its orders file target/shws-orders.txt, runs Maven's tests, stops it.
# The order keys that the stand-in and the service share are new on each run.
set -euo pipefail
cd "$(dirname "$0")"
./setup-db.sh

ORDER_REQUEST_KEY=$(head -c 12 /dev/urandom | base64)
ORDER_RESPONSE_KEY=$(head -c 12 /dev/urandom | base64)
export ORDER_REQUEST_KEY ORDER_RESPONSE_KEY

mkdir -p target
rm -f target/shws-orders.txt
java stubs/ShwsServlet.java target/shws-orders.txt > target/shws.log 2>&1 &
STAND_IN=$!
trap 'kill $STAND_IN 2>/dev/null || true' EXIT
for _ in $(seq 100); do
  (echo > /dev/tcp/127.0.0.1/8080) 2>/dev/null && break
  kill -0 $STAND_IN 2>/dev/null || { cat target/shws.log; exit 1; }
  sleep 0.2
done

mvn -B test
