#!/bin/sh
# Starts the app as its host does: the stub sync server on a local port (first argument, 8089 by
# default) serving an update zip made from stubs/demo, and SplashScreenActivity under Robolectric,
# with an info.xml in the app's files folder that points it at that server.
set -e
cd "$(dirname "$0")"
PORT=${1:-8089}
mvn -q -B test-compile
mkdir -p target/demo
(cd stubs/demo && jar cfM ../../target/demo/update.zip index.html news.html)
cp stubs/demo/server.properties target/demo/
java -cp target/classes com.synoza.stubserver.SyncServer target/demo "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=StartApp -Dsync.port="$PORT"
