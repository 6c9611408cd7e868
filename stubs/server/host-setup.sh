#!/bin/sh
# Host settings for the stand-in backend (stubs/server), made at build time into $1:
# - hosts: the server names the app's code fixes, mapped to 127.0.0.1 (-Djdk.net.hosts.file)
# - server.jks: the stand-in server's key and certificate, for all those names
# - truststore.jks: the JDK's trusted certificates plus that certificate (-Djavax.net.ssl.trustStore)
# - security.properties: Android's "BC" provider (-Djava.security.properties)
set -e
dir=$1
names="api.merchant.example api.mch.merchantapp.example api.shop.example"
echo "127.0.0.1 localhost $names" > "$dir/hosts"
echo "security.provider.13=org.bouncycastle.jce.provider.BouncyCastleProvider" > "$dir/security.properties"
[ -f "$dir/truststore.jks" ] && exit 0
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.merchant.example" \
  -ext "SAN=$san" -keystore "$dir/server.jks" -storepass changeit -keypass changeit -storetype JKS
keytool -exportcert -alias server -keystore "$dir/server.jks" -storepass changeit -file "$dir/server.crt"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
cp "$java_home/lib/security/cacerts" "$dir/truststore.jks"
chmod u+w "$dir/truststore.jks"
keytool -importcert -noprompt -alias stand-in-server -file "$dir/server.crt" -keystore "$dir/truststore.jks" -storepass changeit
