#!/bin/bash
# Starts the replacements of the app's servers, for the tests and the launcher:
# PostgreSQL (own cluster, loopback only) with parse-server for Parse, s3rver for S3 and the
# Cognito identity stand-in, after making the certificate, trust store and hosts file that
# route the app's AWS host names to them. Generated files and pids go in stubs/run/.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/run
PG=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
PASS=stubpass
PGPORT=55432
S3_ADDRESS=127.0.0.2
COGNITO_ADDRESS=127.0.0.3

rm -rf "$RUN" && mkdir -p "$RUN"
[ -d node_modules ] || npm ci --no-audit --no-fund

keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 30 -dname CN=s3.amazonaws.com \
  -ext SAN=dns:s3.amazonaws.com,dns:doodle-uploads.s3.amazonaws.com,dns:s3-us-west-2.amazonaws.com,dns:cognito-identity.us-east-1.amazonaws.com \
  -keystore "$RUN/server.p12" -storetype PKCS12 -storepass $PASS
keytool -exportcert -rfc -alias stubs -keystore "$RUN/server.p12" -storepass $PASS -file "$RUN/server.crt"
keytool -importcert -noprompt -alias stubs -file "$RUN/server.crt" \
  -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass $PASS
cat > "$RUN/hosts" <<HOSTS
127.0.0.1 localhost
$S3_ADDRESS s3.amazonaws.com doodle-uploads.s3.amazonaws.com s3-us-west-2.amazonaws.com
$COGNITO_ADDRESS cognito-identity.us-east-1.amazonaws.com
HOSTS

# The cluster lives where the postgres user can reach it, wherever this checkout is.
PGDIR=$(mktemp -d /tmp/doodle-pg.XXXXXX) && chown postgres "$PGDIR"
runuser -u postgres -- "$PG/initdb" -D "$PGDIR/data" -A trust -U postgres > "$RUN/pg.log"
runuser -u postgres -- "$PG/pg_ctl" -D "$PGDIR/data" -l "$PGDIR/server.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $PGDIR" start >> "$RUN/pg.log"
head -1 "$PGDIR/data/postmaster.pid" > "$RUN/postgres.pid"
runuser -u postgres -- "$PG/createdb" -h 127.0.0.1 -p $PGPORT doodle

PARSE_SERVER_LOGS_FOLDER="$RUN/logs" node_modules/.bin/parse-server --appId doodle --masterKey stubs-master-key \
  --databaseURI postgres://postgres@127.0.0.1:$PGPORT/doodle --host 127.0.0.1 --port 1337 \
  --mountPath /parse --serverURL http://127.0.0.1:1337/parse --allowClientClassCreation true \
  > "$RUN/parse.log" 2>&1 &
echo $! > "$RUN/parse.pid"
node s3.js "$RUN" $S3_ADDRESS > "$RUN/s3.log" 2>&1 &
echo $! > "$RUN/s3.pid"
java CognitoStandIn.java "$RUN/server.p12" $PASS $COGNITO_ADDRESS 443 > "$RUN/cognito.log" 2>&1 &
echo $! > "$RUN/cognito.pid"

wait_for() {
  for _ in $(seq 120); do
    if curl -s -o /dev/null --cacert "$RUN/server.crt" "$@"; then return 0; fi
    sleep 1
  done
  echo "no answer from $*" >&2
  exit 1
}
wait_for http://127.0.0.1:1337/parse/health
wait_for --resolve s3.amazonaws.com:443:$S3_ADDRESS https://s3.amazonaws.com/
wait_for --resolve cognito-identity.us-east-1.amazonaws.com:443:$COGNITO_ADDRESS \
  https://cognito-identity.us-east-1.amazonaws.com/
echo "stubs started"
