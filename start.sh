#!/usr/bin/env bash
# Starts the app under Robolectric and plays the web front end: ./start.sh FILE
# FILE holds one action a line, "ACTION [JSON-array]"; every answer and event is printed.
set -euo pipefail
file=$(realpath "${1:?usage: ./start.sh FILE}")
cd "$(dirname "$0")"
mvn -B -q test -Dtest=FrontEndConsole -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dsurefire.useFile=false "-Dactions=$file"
