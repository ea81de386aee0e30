#!/bin/bash
# Starts SmartSign: builds the project if needed, then runs pl.pelritec.pcja.SmartSign with the given options
# (./smartsign.sh -h lists them). Uses the local settings of stubs/hosts/start.sh when they have been made.
set -eu
root=$(cd "$(dirname "$0")" && pwd)
jar=$root/app/target/security-3.4.0.0.jar
stubs=$root/stubs/target/stubs-3.4.0.0.jar
build() { { mvn -B -q -o -f "$root/pom.xml" install -DskipTests || mvn -B -q -f "$root/pom.xml" install -DskipTests; } >&2; }
classpath() {
    mvn -B -q $1 -f "$root/pom.xml" dependency:build-classpath -pl app -Dmdep.includeScope=runtime \
        -Dmdep.outputFile=target/runtime.classpath >&2
}
if [ ! -f "$jar" ] || [ ! -f "$stubs" ] || [ -n "$(cd "$root" && find pom.xml */pom.xml app/src stubs/src \
        -newer "$jar" -type f -print -quit)" ]; then
    build
fi
classpath -o || { build; classpath -o; } || classpath ""
# The app's runtime classpath in the pom's order: the stand-ins (stubs, taken from this tree's build) come
# before iText, whose PdfPKCS7 they shadow.
cp=$(sed "s#[^:]*/pl/pelritec/stubs/[^:]*#$stubs#" "$root/app/target/runtime.classpath")
jvm=(--add-modules=jdk.crypto.cryptoki --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED)
hosts=$root/stubs/target/hosts
if [ -d "$hosts" ]; then
    jvm+=("@$hosts/jvm.args")
    export SOFTHSM2_CONF=${SOFTHSM2_CONF:-$hosts/token/softhsm2.conf}
fi
# MAIN runs another program of the tree on the same class path (README: the PDF demo); JAVA_OPTS adds JVM options
exec java "${jvm[@]}" ${JAVA_OPTS:-} -cp "$jar:$cp" "${MAIN:-pl.pelritec.pcja.SmartSign}" "$@"
