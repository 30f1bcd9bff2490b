#!/usr/bin/env bash
# The start: builds the app, starts the stand-in Mac (stubs/mac.py, its pairing code shows) in the
# background, then runs the app in its host (src/host/java/io/lannolor/tv/TvHost.java), which
# takes remote commands on standard input and saves the screen to target/tv.png.
# PORT picks the stand-in's port (8765); other arguments go to the stand-in, e.g. --code 123456.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath < /dev/null
python3 stubs/mac.py --port "${PORT:-8765}" "$@" < /dev/null &
trap 'kill $! 2>/dev/null' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true \
    -Dmac="127.0.0.1:${PORT:-8765}" -cp "target/test-classes:target/classes:$(cat target/classpath)" io.lannolor.tv.TvHost
