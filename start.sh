#!/usr/bin/env bash
# Starts the app under Robolectric and plays the web front end: ./start.sh FILE
# FILE holds one action a line, "ACTION [JSON-array]"; every answer and event is printed.
# A VCI is attached (stubs/native/nodevice.c reads the vci.* / vehicle.* / selftest.* properties below).
set -euo pipefail
file=$(realpath "${1:?usage: ./start.sh FILE}")
cd "$(dirname "$0")"
mvn -B -q test -Dtest=FrontEndConsole -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dsurefire.useFile=false "-Dactions=$file" \
    -Dvci.serial=9870000001 -Dvci.type=0x38 -Dvci.version=0x0105 -Dvehicle.voltage=12600 \
    -Dvehicle.vin=TESTV000000000001 -Dselftest.failing=12
