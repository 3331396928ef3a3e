#!/bin/sh
# Stand-in update site for Help > Check for Updates (stubs/update-server): builds the stand-in
# installer jar from Installer.java into FOLDER, starts UpdateServer.java on the loopback address
# serving FOLDER, writes FOLDER/installer.sha1 with CheckForUpdatesAction.main run against it,
# and prints how to start the program against it.
# Usage: start.sh [FOLDER [APP_JAR]]   (FOLDER: a new temporary folder; APP_JAR: target/tachyon-sonics.jar)
# PORT (default 0: a free port) and MINUTES (default 30: the server's lifetime) may be set.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
FOLDER=${1:-$(mktemp -d)}
APP_JAR=${2:-$HERE/../../target/tachyon-sonics.jar}
mkdir -p "$FOLDER"
FOLDER=$(cd "$FOLDER" && pwd)
[ -f "$APP_JAR" ] || { echo "No $APP_JAR: build the program first (mvn package)" >&2; exit 1; }
APP_JAR=$(cd "$(dirname "$APP_JAR")" && pwd)/$(basename "$APP_JAR")

# The stand-in installer records its arguments to the file its manifest names.
rm -rf "$FOLDER/build" "$FOLDER/installer-args.txt"
javac -d "$FOLDER/build" "$HERE/Installer.java"
printf 'Main-Class: Installer\nRecord-File: %s\n' "$FOLDER/installer-args.txt" > "$FOLDER/build/manifest.txt"
jar --create --file "$FOLDER/installer.jar" --manifest "$FOLDER/build/manifest.txt" -C "$FOLDER/build" Installer.class

java "$HERE/UpdateServer.java" "$FOLDER" "${PORT:-0}" "${MINUTES:-30}" > "$FOLDER/server.log" 2>&1 &
PID=$!
for i in $(seq 1 100); do
    URL=$(sed -n 's/^Serving .* at \(http[^ ]*\) .*/\1/p' "$FOLDER/server.log")
    [ -n "$URL" ] && break
    kill -0 $PID 2>/dev/null || { cat "$FOLDER/server.log" >&2; exit 1; }
    sleep 0.2
done
[ -n "$URL" ] || { echo "The update server did not start" >&2; kill $PID; exit 1; }

java -Dch.tachyon.sonics.updates.url="$URL" -cp "$APP_JAR" \
    ch.tachyon.sonics.action.help.CheckForUpdatesAction > "$FOLDER/installer.sha1"

echo "Update server $URL (process $PID) serves $FOLDER; installer.sha1: $(cat "$FOLDER/installer.sha1")"
echo "Start the program against it (no file open, then Help > Check for Updates):"
echo "  java -Dch.tachyon.sonics.updates.url=$URL -jar $APP_JAR"
echo "The stand-in installer records its arguments in $FOLDER/installer-args.txt"
echo "Stop the server: curl $URL/stop   (it stops by itself after ${MINUTES:-30} minutes)"
