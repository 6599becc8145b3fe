#!/usr/bin/env bash
# Builds each stand-in native library stubs/src/main/c/NAME.c into stubs/target/native/libNAME.so.
# usage: build-native.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/native
for f in src/main/c/*.c; do
  [ -e "$f" ] || continue
  gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" -o "target/native/lib$(basename "$f" .c).so" "$f"
done
