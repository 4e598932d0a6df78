#!/usr/bin/env bash
# Copies src/main/java to the compiled source root, less the paths (globs, relative to
# src/main/java) that the pom's build.excluded property leaves out of the build; an entry written
# +path brings that path back from inside an excluded folder.
set -euo pipefail
SRC="$1"; OUT="$2"; EXCLUDED="$3"
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$SRC"/. "$OUT"/
cd "$OUT"
for p in $EXCLUDED; do case "$p" in +*) ;; *) rm -rf $p ;; esac; done
for p in $EXCLUDED; do
  case "$p" in +*) mkdir -p "$(dirname "${p#+}")"; cp -r "$SRC/${p#+}" "$(dirname "${p#+}")/" ;; esac
done
