#!/usr/bin/env bash
# Copies src/main/java to the compiled source root, less the paths (globs, relative to
# src/main/java) that the pom's build.excluded property leaves out of the build.
set -euo pipefail
SRC="$1"; OUT="$2"; EXCLUDED="$3"
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$SRC"/. "$OUT"/
cd "$OUT"
for p in $EXCLUDED; do rm -rf $p; done
