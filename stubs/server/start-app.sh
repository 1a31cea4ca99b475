#!/bin/sh
# The start command: starts the stand-ins (backend and prosody), opens the app's launcher activity
# under Robolectric as a user opening the app would (testing/StartApp), prints which screen opened
# and saves a screenshot of it, then stops the servers.
#   --new-user         first sign a new user up through the app's own screens, then open the app
#   --screenshot FILE  where the PNG goes (default target/start-app.png)
cd "$(dirname "$0")/../.." || exit 1
user=
shot=target/start-app.png
while [ $# -gt 0 ]; do
    case "$1" in
    --new-user) user=new ;;
    --screenshot) shift; shot=$1 ;;
    *) echo "usage: $0 [--new-user] [--screenshot FILE]" >&2; exit 2 ;;
    esac
    shift
done
case "$shot" in /*) ;; *) shot=$PWD/$shot ;; esac
stubs/server/servers.sh start || exit 1
trap 'stubs/server/servers.sh stop' EXIT INT TERM
status=$(mktemp)
# Robolectric's own chatter about resource ids and broadcasts is left out
{ mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhub.start=1 -Dhub.start.user="$user" -Dhub.start.screenshot="$shot"; echo $? >"$status"; } \
    | grep -v -e '^Invalid ID 0x' -e 'Matching wrappers:'
code=$(cat "$status")
rm -f "$status"
exit "$code"
