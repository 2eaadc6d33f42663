#!/bin/bash
# Test fixture for the HTTPS stand-in (host stand-in for tests and runs, not app code): a self-signed
# certificate for www.instagram.com and script.google.com, a trust store holding it, and a hosts file
# mapping both names and localhost to 127.0.0.1 (read by the JVM through -Djdk.net.hosts.file).
#   $1 = build directory (target); writes $1/https/{server.p12,truststore.p12,hosts}, passwords changeit
set -euo pipefail
OUT=$1/https
rm -rf "$OUT"; mkdir -p "$OUT"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.instagram.com" \
  -ext "SAN=dns:www.instagram.com,dns:script.google.com,dns:localhost,ip:127.0.0.1" \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit \
  -file "$OUT/standin.cer"
keytool -importcert -noprompt -alias standin -file "$OUT/standin.cer" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 www.instagram.com\n127.0.0.1 script.google.com\n127.0.0.1 localhost\n' > "$OUT/hosts"
