#!/usr/bin/env bash
# Starts the replacement server of stubs/server and the example host (the game's part, on
# Robolectric), which reads its commands from standard input. Builds first.
# "example.sh testad" runs the test-ad SDK's own example instead.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath </dev/null >&2
main=com.lormeren.euchre.example.ExampleHost
[ "${1:-}" = testad ] && main=com.lormeren.gazeustestad.example.SdkExample
/usr/bin/python3 stubs/server/server.py --port 18080 --country "${COUNTRY:-US}" 2> target/stub-server.log &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Dadjust.deferredDeeplink="${DEFERRED_DEEPLINK:-}" -Drobolectric.logging.enabled=false \
    -cp "target/test-classes:target/classes:$(cat target/example.classpath)" \
    "$main" 2>target/example.log
