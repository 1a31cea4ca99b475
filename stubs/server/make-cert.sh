#!/bin/sh
# Makes the stand-in servers' TLS certificate for every name in stubs/hosts (keytool), unless it
# exists: <out>/server.pem (certificate and key, for stubs/server/server.py) and
# <out>/truststore.jks (password changeit, for -Djavax.net.ssl.trustStore).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target}
[ -f "$out/truststore.jks" ] && [ -f "$out/server.pem" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.crt" "$out/truststore.jks"
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/../hosts")ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" -storetype JKS \
    -keystore "$out/truststore.jks" -storepass changeit
openssl pkcs12 -in "$out/server.p12" -passin pass:changeit -nodes -out "$out/server.pem.tmp"
mv "$out/server.pem.tmp" "$out/server.pem"
