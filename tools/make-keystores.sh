#!/usr/bin/env bash
# Remakes the PKCS12 stores: a test CA, a server key for "localhost" (for the stand-in servers)
# and a client key pair (the app's client certificate), all signed by the CA.
#   src/main/res/raw/androidtruststore  CA certificate              password hahtrust
#   src/main/res/raw/androidkeystore    client key + chain (hah-client)  password hahclient
#   stubs/keys/server.p12               server key + chain (localhost)   password hahserver
#   stubs/keys/truststore.p12           CA certificate (checks client certs) password hahtrust
# The app passwords are strings truststore_password / keystore_password in res/values/strings.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
kt() { keytool -storetype PKCS12 "$@"; }
gen() { kt -genkeypair -keyalg EC -groupname secp256r1 -startdate "2020/01/01 00:00:00" -validity 12000 "$@"; }

gen -alias ca -dname "CN=Health at Home test CA" -ext bc:c -keystore "$tmp/ca.p12" -storepass capass
kt -exportcert -rfc -alias ca -keystore "$tmp/ca.p12" -storepass capass -file "$tmp/ca.pem"

sign() { # alias store password dname extensions...
  local alias=$1 store=$2 pass=$3 dname=$4; shift 4
  gen -alias "$alias" -dname "$dname" -keystore "$store" -storepass "$pass"
  kt -certreq -alias "$alias" -keystore "$store" -storepass "$pass" -file "$tmp/$alias.csr"
  kt -gencert -rfc -alias ca -keystore "$tmp/ca.p12" -storepass capass -startdate "2020/01/01 00:00:00" -validity 12000 \
     -infile "$tmp/$alias.csr" -outfile "$tmp/$alias.pem" "$@"
  kt -importcert -noprompt -alias ca -keystore "$store" -storepass "$pass" -file "$tmp/ca.pem"
  kt -importcert -alias "$alias" -keystore "$store" -storepass "$pass" -file "$tmp/$alias.pem"
  kt -delete -alias ca -keystore "$store" -storepass "$pass"
}

rm -f src/main/res/raw/androidtruststore src/main/res/raw/androidkeystore stubs/keys/server.p12 stubs/keys/truststore.p12
mkdir -p src/main/res/raw stubs/keys
sign server stubs/keys/server.p12 hahserver "CN=localhost" -ext san=dns:localhost,ip:127.0.0.1 -ext eku=serverAuth
sign hah-client src/main/res/raw/androidkeystore hahclient "CN=hah-client" -ext eku=clientAuth
kt -importcert -noprompt -alias ca -keystore src/main/res/raw/androidtruststore -storepass hahtrust -file "$tmp/ca.pem"
kt -importcert -noprompt -alias ca -keystore stubs/keys/truststore.p12 -storepass hahtrust -file "$tmp/ca.pem"
