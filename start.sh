#!/usr/bin/env bash
# Starts the app under Robolectric with its stand-ins (README, "Start"): one action a line on
# standard input, the app's log, calls to the game's side, dialogs and toasts on standard output.
# An argument is the app version the update-check stand-in publishes (default 1.0.1).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test >&2
exec java -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 host.Start "$@"
