#!/bin/bash
# Makes the key and certificate of the car-wash server stand-in, naming the hosts in stubs/hosts.
# The tests trust it through -Djavax.net.ssl.trustStore. Argument: the keystore to write.
set -e
[ -f "$1" ] && exit 0
names=$(grep -v '^#' "$(dirname "$0")/hosts" | tr ' ' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=carwash-stubs \
    -ext "SAN=$names" -keystore "$1" -storepass changeit -keypass changeit -storetype PKCS12
