#!/bin/sh
# Starts the stand-in backend, relay and desktop host agents (CONTRACT.md §6) on 127.0.0.1:
#   stubs/run.sh [--port P] [--data DIR]     (prints "STAND-IN READY http=<port> relay=<port>")
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
javac -nowarn -d target/stubs stubs/*.java
exec java -cp target/stubs StandInServer "$@"
