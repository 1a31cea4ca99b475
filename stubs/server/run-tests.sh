#!/bin/sh
# The test command: starts the backend stand-in and prosody, runs the tests, stops them again and
# exits with Maven's status. Extra arguments go to Maven.
cd "$(dirname "$0")/../.." || exit 1
stubs/server/servers.sh start || exit 1
trap 'stubs/server/servers.sh stop' EXIT INT TERM
mvn -B test "$@"
