#!/usr/bin/env bash
# Lays the sources that are in the build out as symbolic links under <target>/src-included, for
# kotlinc and javac alike: every file under src/main/java and stubs/ (less stubs/robolectric, the
# stand-ins that drive Robolectric, which are compiled with the tests) but those on the one exclude
# list (pom.xml, property build.excludes). An entry is a path under src/main/java; one that ends
# in "/" names a whole folder. Compiler messages name the link, whose path under src-included is
# the file's path under src/main/java (or stubs/).
#   bash tools/sources.sh <target dir> "<excludes>"
set -euo pipefail
OUT=$1/src-included
read -r -a excludes <<< "$(echo "$2" | tr '\n' ' ')"
rm -rf "$OUT"; mkdir -p "$OUT"
for root in src/main/java stubs; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -path ./robolectric -prune -o -type f \( -name '*.java' -o -name '*.kt' \) -print | sed 's|^\./||') | while read -r f; do
    skip=0
    if [ "$root" = src/main/java ]; then
      for e in "${excludes[@]}"; do
        case "$e" in */) [[ $f == "$e"* ]] && skip=1 ;; *) [[ $f == "$e" ]] && skip=1 ;; esac
        [ $skip = 1 ] && break
      done
    fi
    [ $skip = 1 ] && continue
    mkdir -p "$OUT/$(dirname "$f")"
    ln -s "$PWD/$root/$f" "$OUT/$f"
  done
done
echo "sources.sh: $(find "$OUT" -type l | wc -l) files in the build"
