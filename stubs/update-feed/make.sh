#!/usr/bin/env bash
# Makes, into OUT, what the update feed's stand-in (UpdateFeed.java) and the update tests need:
#   server.p12          key and certificate for updates.example, which the stand-in serves HTTPS with
#   truststore.p12      that certificate alone, for -Djavax.net.ssl.trustStore (password changeit)
#   hosts               "127.0.0.1 updates.example localhost", for -Djdk.net.hosts.file
#   signer.p12          the app's signing key; other.p12, a key that isn't the app's
#   homepayroll-N.apk   aapt package of src/main/AndroidManifest.xml at versionCode N, signed with
#                       signer.p12 by apksigner (no v4 .idsig); other-N.apk, the same signed with other.p12
# Usage: make.sh OUT [N, default 4]. Needs keytool, aapt, android-framework-res and apksigner.
set -euo pipefail
out=$1
version=${2:-4}
root=$(cd "$(dirname "$0")/../.." && pwd)
pass=changeit
mkdir -p "$out"
cd "$out"

key() {
    [ -f "$1.p12" ] || keytool -genkeypair -keystore "$1.p12" -storetype PKCS12 -storepass $pass -alias "$1" \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}" 2>/dev/null
}
key server updates.example -ext SAN=dns:updates.example
key signer HomePayroll
key other Other
if [ ! -f truststore.p12 ]; then
    keytool -exportcert -rfc -keystore server.p12 -storepass $pass -alias server -file server.crt
    keytool -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass $pass \
        -alias updates.example -file server.crt
fi
printf '127.0.0.1 updates.example localhost\n' > hosts

aapt package -f --replace-version --version-code "$version" --version-name "$version" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
for signer in signer other; do
    name=$([ $signer = signer ] && echo homepayroll || echo other)
    apksigner sign --ks $signer.p12 --ks-pass pass:$pass --v4-signing-enabled false \
        --out "$name-$version.apk" unsigned.apk
done
rm unsigned.apk
