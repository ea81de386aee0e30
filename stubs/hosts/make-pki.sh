#!/bin/sh
# Stands in for the outside PKI the program meets (a qualified CA with its OCSP, CRL and time-stamp services):
# makes a test PKI on this machine with openssl (Debian) in DIR, plus the program's trust stores and settings.
# Certificates name the local servers (stubs.hosts.LocalServers on 127.0.0.1:PORT) in their AIA/CDP.
#
# usage: make-pki.sh DIR [PORT]      (PORT default 18080; the LDAP directory listens on PORT+1)
# env:   P12_PASS (password of the PKCS#12 files, default 1234), PIN (secret.defaultPIN, default 1234),
#        LATEST_VERSION (version in latest.xml, default 3.4.0.0)
set -eu
[ $# -ge 1 ] || { sed -n '2,8p' "$0"; exit 2; }
[ ! -e "$1/root.pem" ] || { echo "$1 already holds a PKI" >&2; exit 2; }
mkdir -p "$1"; dir=$(cd "$1" && pwd); port=${2:-18080}
P12_PASS=${P12_PASS:-1234}; LATEST_VERSION=${LATEST_VERSION:-3.4.0.0}
url=http://127.0.0.1:$port
ca=$dir/ca
mkdir -p "$ca/newcerts" "$dir/ks"
exec 3>"$ca/openssl.log"   # openssl's chatter; shown when a step fails
trap '[ $? -eq 0 ] || cat "$ca/openssl.log" >&2' EXIT
: > "$ca/index.txt"; echo 1001 > "$ca/serial"; echo 01 > "$ca/crlnumber"; echo "$port" > "$dir/port"

ee="basicConstraints = CA:false
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:$url/ocsp,caIssuers;URI:$url/ca.crt
crlDistributionPoints = URI:$url/crl"
cat > "$ca/openssl.cnf" <<CNF
[ca]
default_ca = test_ca
[test_ca]
dir = $ca
database = $ca/index.txt
new_certs_dir = $ca/newcerts
serial = $ca/serial
crlnumber = $ca/crlnumber
certificate = $dir/root.pem
private_key = $dir/root.key
default_md = sha256
default_days = 1825
default_crl_days = 365
policy = any
unique_subject = no
copy_extensions = none
crl_extensions = crl_ext
[any]
countryName = optional
organizationName = optional
commonName = supplied
givenName = optional
surname = optional
[req]
distinguished_name = dn
[dn]
[root]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid:always
[crl_ext]
authorityKeyIdentifier = keyid:always
[sign]
$ee
keyUsage = critical,nonRepudiation
# qcStatements with QcCompliance (0.4.0.1862.1.1)
1.3.6.1.5.5.7.1.3 = DER:30:0A:30:08:06:06:04:00:8E:46:01:01
[enc]
$ee
keyUsage = critical,keyEncipherment
[tsa]
$ee
keyUsage = critical,digitalSignature,nonRepudiation
extendedKeyUsage = critical,timeStamping
[ocsp]
basicConstraints = CA:false
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
keyUsage = critical,digitalSignature
extendedKeyUsage = OCSPSigning
noCheck = ignored
CNF
cfg="-config $ca/openssl.cnf"
o="/C=PL/O=SmartSign Test"

# root CA (self-signed, 10 years)
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/root.key" -out "$dir/root.pem" -days 3650 -sha256 \
    -subj "$o/CN=SmartSign Test Root CA" $cfg -extensions root 2>&3
openssl x509 -in "$dir/root.pem" -outform DER -out "$dir/root.crt"

# name profile subject [ca options]: key, request, certificate signed by the CA, PKCS#12
issue() {
    openssl req -new -newkey rsa:2048 -nodes -keyout "$dir/$1.key" -out "$ca/$1.csr" -subj "$o/$3" $cfg 2>&3
    openssl ca -batch $cfg -extensions "$2" -in "$ca/$1.csr" -out "$dir/$1.pem" -notext ${4:-} 2>&3
    openssl pkcs12 -export -in "$dir/$1.pem" -inkey "$dir/$1.key" -certfile "$dir/root.pem" -name "$1" \
        -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -passout "pass:$P12_PASS" -out "$dir/$1.p12"
}
issue sign sign "GN=Jan/SN=Kowalski/CN=Jan Kowalski"
issue sign2 sign "GN=Anna/SN=Nowak/CN=Anna Nowak"
issue enc enc "GN=Jan/SN=Kowalski/CN=Jan Kowalski"
issue tsa tsa "CN=SmartSign Test TSA"
issue ocsp ocsp "CN=SmartSign Test OCSP"
issue revoked sign "GN=Piotr/SN=Revoked/CN=Piotr Revoked"
issue expired sign "GN=Ewa/SN=Expired/CN=Ewa Expired" "-startdate 20200101000000Z -enddate 20210101000000Z"
openssl ca -batch $cfg -revoke "$dir/revoked.pem" -crl_reason keyCompromise 2>&3
openssl ca -batch $cfg -gencrl -out "$dir/crl.pem" 2>&3
openssl crl -in "$dir/crl.pem" -outform DER -out "$dir/crl.der"

# trust stores: JKS with an empty password (how the program opens them); keytool refuses empty store
# passwords, so a few lines of Java (run as a source file) write them.
cat > "$ca/TrustStore.java" <<'JAVA'
public class TrustStore {
    public static void main(String[] a) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
        ks.load(null, null);
        for (int i = 1; i < a.length; i++) {
            try (java.io.InputStream in = new java.io.FileInputStream(a[i])) {
                ks.setCertificateEntry("cert" + i, java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(a[0])) {
            ks.store(out, new char[0]);
        }
    }
}
JAVA
for s in ROOT QROOT; do java "$ca/TrustStore.java" "$dir/ks/$s.ks" "$dir/root.pem"; done
for s in CA QCA; do java "$ca/TrustStore.java" "$dir/ks/$s.ks"; done
# the time-stamp server's certificate, which the program looks up in the stores
java "$ca/TrustStore.java" "$dir/ks/OTHER.ks" "$dir/tsa.pem"

cat > "$dir/latest.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<update>
  <configuration>
    <latest>
      <version>$LATEST_VERSION</version>
      <location>$url/download/</location>
    </latest>
  </configuration>
</update>
XML

# library settings (system properties) pointing at all this
{
    for s in root qroot ca qca other; do
        echo "pl.pelritec.procertum.certificatestoremanager.ks.$s=$dir/ks/$(echo $s | tr a-z A-Z).ks"
    done
    echo "pl.pelritec.procertum.tst.tsaServerAddress=$url/tsa"
    echo "pl.pelritec.procertum.crl.primaryCrls=$url/crl"
    echo "secret.defaultPIN=${PIN:-1234}"
} > "$dir/settings.properties"
sed 's/.*/"-D&"/' "$dir/settings.properties" > "$dir/jvm.args"  # java @DIR/jvm.args
echo "$dir"
