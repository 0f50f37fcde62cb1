#!/usr/bin/env bash
# Builds the host stand-ins for the face SDK's native licence/token libraries and the directory
# listing library (filelistnative) into target/native,
# which the tests put on java.library.path. Needs a C compiler and the JDK's JNI headers.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out="$base/target/native"
jdk=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p "$out"
if ! command -v cc >/dev/null; then
    echo "stubs/native: no C compiler; the native stand-ins are not built" >&2
    exit 0
fi
for name in idl_license facesdk_token filelistnative; do
    src="$base/stubs/native/$name.c"
    lib="$out/lib$name.so"
    if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
        cc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src"
    fi
done
