#!/usr/bin/env bash
# Builds and runs every test: sets up MariaDB (setup-db.sh), then runs Maven's tests.
set -euo pipefail
cd "$(dirname "$0")"
./setup-db.sh
mvn -B test
