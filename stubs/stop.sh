#!/bin/bash
# Stops the processes that start.sh started, by their pids.
cd "$(dirname "$0")/run" 2>/dev/null || exit 0
for service in cognito s3 parse postgres; do
  if [ -f $service.pid ]; then
    kill "$(cat $service.pid)" 2>/dev/null
    rm -f $service.pid
  fi
done
exit 0
