#!/usr/bin/env bash
# Lays out a folder for the stand-in server (StubServer.java): builds the stand-in client jar and
# the stand-in runtime zip, and adds a shared jar and two OS-specific jars beside them.
#
#   layout.sh <server folder> [<secure folder>]
#
# With a secure folder, the runtime is also laid out there, executable and with its
# FINGERPRINT.md5, where an installer would put it: on Linux the files that the launcher unpacks
# get no exec bit, so a launch here takes its runtime from the secure folder.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
server="$1"
secure="${2:-}"
bin="${JAVA_HOME:+$JAVA_HOME/bin/}"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

mkdir -p "$server/client/os" "$server/solar-client" "$server/client-jre"

# Client: module eclipse.client.Solar
"${bin}javac" --release 17 -d "$work/client" $(find "$stubs/client/src" -name '*.java')
"${bin}jar" --create --file "$server/client/solar-client-1.0.0.jar" -C "$work/client" .

# A jar for all platforms and one for each of two OS tags (the launcher takes -x64- ones).
for name in solar-common client/os/solar-os-x64-res client/os/solar-os-linux-res; do
    mkdir -p "$work/$name"
    echo "$name" > "$work/$name/about.txt"
    target="$server/client/$(basename "$name").jar"
    [ "${name#client/os/}" != "$name" ] && target="$server/$name.jar"
    "${bin}jar" --create --file "$target" -C "$work/$name" .
done

# Runtime: entries under slim-jre/, as the launcher expects
mkdir -p "$work/runtime/slim-jre"
cp -r "$stubs/runtime/bin" "$work/runtime/slim-jre/"
zip="$server/client-jre/runtime-17-winx64-stubjre.zip"
"${bin}jar" --create --no-manifest --file "$zip" -C "$work/runtime" slim-jre

if [ -n "$secure" ]; then
    mkdir -p "$secure/stubjre"
    cp -r "$stubs/runtime/bin" "$secure/stubjre/"
    md5sum "$zip" | cut -d' ' -f1 | tr -d '\n' > "$secure/stubjre/FINGERPRINT.md5"
fi
echo "Server folder laid out in $server"
