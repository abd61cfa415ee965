#!/usr/bin/env bash
# The start: builds the project, then runs the game's Android side in Robolectric with the calls
# given as arguments, e.g.
#   ./start.sh 'com.alvolor.unityplugins.LocalePlugin.getPreferredLanguage()'
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
repo=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
# The device's logcat (the stand-in) reads this run's log, written afresh at each start.
log=target/start-logcat.txt
: > "$log"
export PATH="$PWD/stubs/bin:$PATH" LOGCAT_FILE="$PWD/$log"
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" -Drobolectric.logging="$PWD/$log" \
    --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.alvolor.start.GameHost "$@"
