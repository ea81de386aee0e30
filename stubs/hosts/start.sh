#!/bin/sh
# Prepares, once, what the program meets outside itself on this machine: the test PKI (make-pki.sh) and the
# "smart card", a SoftHSM2 token holding the signing, second signing and encryption keys (../softhsm/make-token.sh);
# then prints the settings the program needs and runs the local servers (stubs.hosts.LocalServers) until stopped.
# usage: start.sh [DIR] [PORT]     DIR default stubs/target/hosts, PORT default 18080 (LDAP on PORT+1)
# Needs openssl, softhsm2, opensc (Debian), Java 17 and Maven. env PIN (token PIN, default 1234).
set -eu
here=$(cd "$(dirname "$0")" && pwd); root=$(cd "$here/../.." && pwd)
dir=${1:-$root/stubs/target/hosts}
if [ -f "$dir/port" ]; then
    port=$(cat "$dir/port")
    [ "${2:-$port}" = "$port" ] || { echo "$dir was made for port $port; use another DIR for port $2" >&2; exit 2; }
else
    port=${2:-18080}
    "$here/make-pki.sh" "$dir" "$port" >/dev/null
fi
dir=$(cd "$dir" && pwd)
if [ ! -f "$dir/token/softhsm2.conf" ]; then
    for k in sign:01 enc:02 sign2:03; do
        "$root/stubs/softhsm/make-token.sh" "$dir/token" "$dir/${k%:*}.key" "$dir/${k%:*}.pem" "${k#*:}" "${k%:*}" >/dev/null
    done
fi
mvn -q -o -f "$root/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath" >/dev/null 2>&1 \
    || mvn -q -f "$root/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath" >/dev/null
cp=$(cat "$dir/classpath")
javac -nowarn -d "$dir/classes" -cp "$cp" "$root/stubs/src/main/java/stubs/hosts/LocalServers.java" 2>/dev/null
u=http://127.0.0.1:$port
cat <<MSG
Settings for the program (and tests):
  environment:        export SOFTHSM2_CONF=$dir/token/softhsm2.conf   (token "${TOKEN_LABEL:-SmartSign Test}", PIN ${PIN:-1234})
  system properties:  java @$dir/jvm.args ...   (the same as properties: $dir/settings.properties)
  user configuration: timestamp.TsaAddress = $u/tsa
                      cipher.ldapServer.hostname = 127.0.0.1, cipher.ldapServer.port = $((port + 1)),
                      cipher.ldapServer.baseDN = o=SmartSign Test,c=PL
  application config: update.serverAddress = $u/latest.xml
  PKCS#11 library:    /usr/lib/softhsm/libsofthsm2.so
Servers (Ctrl-C stops them):
MSG
exec java -cp "$dir/classes:$cp" stubs.hosts.LocalServers "$dir" "$port"
