#!/usr/bin/env bash
# Starts the printer module stand-in (stubs/src/main/java/standin) behind a pseudo-terminal.
# Usage: stubs/printer-standin.sh [PTY] [stand-in options], e.g.
#   stubs/printer-standin.sh target/ttyTPM --out target/prints --paper-out
# Needs `mvn compile` first. The stand-in keeps its state while socat runs, across host reconnects.
set -eu
cd "$(dirname "$0")/.."
pty=${1:-target/ttyTPM}
shift || true
mkdir -p "$(dirname "$pty")"
# A reader that keeps the slave side open, so the pty survives the host closing it.
( while [ ! -e "$pty" ]; do sleep 0.1; done; exec sleep infinity < "$pty" ) &
holder=$!
trap 'kill $holder 2>/dev/null' EXIT
socat pty,raw,echo=0,link="$pty" EXEC:"java -cp target/classes standin.PrinterModuleStandIn $*"
