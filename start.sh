#!/usr/bin/env bash
# Builds the app, then runs it on the TV box stand-in with the coupon service stand-in beside it.
# Commands come from standard input, one a line (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" coupon.stub.TvBox
