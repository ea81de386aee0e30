#!/bin/sh
# Makes the "smart card" for tests and runs: a SoftHSM2 token in its own folder (own SOFTHSM2_CONF), and puts
# a private key (with its public key) and its certificate on it under one CKA_ID. Run it again with another
# key, certificate and id to add more (e.g. a signing and an encryption key). Needs softhsm2, opensc, openssl.
#
# usage: make-token.sh <token-dir> <key.pem> <cert.pem> [id-hex] [object-label]
# env:   TOKEN_LABEL (default "SmartSign Test"), PIN (default 1234), SO_PIN (default 12345678),
#        SOFTHSM_LIB (default /usr/lib/softhsm/libsofthsm2.so)
# Prints the config file to export: SOFTHSM2_CONF=<token-dir>/softhsm2.conf
set -eu
[ $# -ge 3 ] || { sed -n '2,9p' "$0"; exit 2; }
dir=$1; key=$2; cert=$3; id=${4:-01}; label=${5:-key$id}
TOKEN_LABEL=${TOKEN_LABEL:-SmartSign Test}; PIN=${PIN:-1234}; SO_PIN=${SO_PIN:-12345678}
SOFTHSM_LIB=${SOFTHSM_LIB:-/usr/lib/softhsm/libsofthsm2.so}

mkdir -p "$dir/tokens"
dir=$(cd "$dir" && pwd)
SOFTHSM2_CONF=$dir/softhsm2.conf
export SOFTHSM2_CONF
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n' "$dir" > "$SOFTHSM2_CONF"

if ! softhsm2-util --show-slots | grep -q "Label: *$TOKEN_LABEL *\$"; then
    softhsm2-util --init-token --free --label "$TOKEN_LABEL" --pin "$PIN" --so-pin "$SO_PIN" >/dev/null
fi

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
openssl pkcs8 -topk8 -nocrypt -in "$key" -out "$tmp/key.p8"
openssl x509 -in "$cert" -outform DER -out "$tmp/cert.der"
softhsm2-util --import "$tmp/key.p8" --token "$TOKEN_LABEL" --pin "$PIN" --id "$id" --label "$label" >/dev/null
pkcs11-tool --module "$SOFTHSM_LIB" --token-label "$TOKEN_LABEL" --login --pin "$PIN" \
    --write-object "$tmp/cert.der" --type cert --id "$id" --label "$label" >/dev/null
echo "$SOFTHSM2_CONF"
