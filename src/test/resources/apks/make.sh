#!/bin/sh
# Builds the test apps beside this script from the sources in alpha/, beta/, gamma/ and split/.
# Needs Debian's aapt, apksigner, android-framework-res, zip and python3; the tests only read
# the results, so the build and the tests need none of these.
set -eu
cd "$(dirname "$0")"; D=$PWD
FW=/usr/share/android-framework-res/framework-res.apk
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
pkg() { d=$1; shift; aapt package -f --no-crunch -I "$FW" -M "$d/AndroidManifest.xml" $([ -d "$d/res" ] && echo -S "$d/res") "$@"; }
key() { keytool -genkeypair -keystore "$T/$1.jks" -storepass secret -keypass secret -alias k \
  -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=torsania test $1" >/dev/null 2>&1; }
sign() { out=$1; shift; apksigner sign --v4-signing-enabled false --ks-pass pass:secret --key-pass pass:secret --out "$out" "$@"; }

# Solid squares as launcher icons: red at mdpi, blue at xhdpi, so the chosen one shows.
mkdir -p "$T/res/drawable-mdpi" "$T/res/drawable-xhdpi"
python3 - "$T/res" <<'PY'
import struct, sys, zlib
def png(path, size, rgb):
    c = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * size for _ in range(size))
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + c(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
                           + c(b'IDAT', zlib.compress(raw)) + c(b'IEND', b''))
png(sys.argv[1] + '/drawable-mdpi/icon.png', 48, (200, 0, 0))
png(sys.argv[1] + '/drawable-xhdpi/icon.png', 96, (0, 0, 200))
PY
pkg alpha --auto-add-overlay -S "$T/res" -F "$T/alpha.apk"
mkdir -p "$T/lib/arm64-v8a" "$T/lib/x86_64"
echo arm64 > "$T/lib/arm64-v8a/libalpha.so"; echo x86_64 > "$T/lib/x86_64/libalpha.so"
(cd "$T" && zip -q -0 alpha.apk lib/arm64-v8a/libalpha.so lib/x86_64/libalpha.so)
pkg beta -F "$T/beta.apk"
pkg gamma -F gamma.apk
pkg gamma --rename-manifest-package a.bevil -F "$T/evil.apk"
pkg split -F split.apk
# The split carries a large stored library, so that it is the largest APK of a bundle.
mkdir -p "$T/s/lib/arm64-v8a"; head -c 30000 /dev/zero > "$T/s/lib/arm64-v8a/libsplit.so"
(cd "$T/s" && zip -q -0 "$D/split.apk" lib/arm64-v8a/libsplit.so)

key old; key new
sign alpha.apk --ks "$T/old.jks" "$T/alpha.apk"
sign beta.apk --ks "$T/old.jks" --v3-signing-enabled false "$T/beta.apk"
apksigner rotate --out "$T/lineage" --old-signer --ks "$T/old.jks" --ks-pass pass:secret --key-pass pass:secret \
  --new-signer --ks "$T/new.jks" --ks-pass pass:secret --key-pass pass:secret
sign rotated.apk --ks "$T/old.jks" --next-signer --ks "$T/new.jks" --ks-pass pass:secret \
  --key-pass pass:secret --lineage "$T/lineage" "$T/alpha.apk"
# One entry changed after signing.
python3 -c "d = open('alpha.apk', 'rb').read(); open('broken.apk', 'wb').write(d.replace(b'arm64\\n', b'ARM64\\n'))"

# A package name that would climb out of data/app: "a.bevil" becomes "../evil" in the manifest.
python3 - "$T/evil.apk" evil.apk <<'PY'
import sys, zipfile
with zipfile.ZipFile(sys.argv[1]) as src, zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as dst:
    for i in src.infolist():
        d = src.read(i)
        if i.filename == 'AndroidManifest.xml':
            d = d.replace('a.bevil'.encode('utf-16le'), '../evil'.encode('utf-16le'))
        dst.writestr(i.filename, d)
PY

# Bundles: bundletool's splits/, an .xapk whose manifest.json names its base, and no-apps.
rm -f alpha.apks alpha.xapk empty.xapk notapp.apk
mkdir -p "$T/apks/splits" "$T/xapk"
cp alpha.apk "$T/apks/splits/base-master.apk"; cp split.apk "$T/apks/splits/base-arm64_v8a.apk"
(cd "$T/apks" && zip -q -0 "$D/alpha.apks" splits/base-master.apk splits/base-arm64_v8a.apk)
cp alpha.apk "$T/xapk/main.apk"; cp split.apk "$T/xapk/config.arm64_v8a.apk"
printf '{"package_name":"com.example.alpha","split_apks":[{"file":"config.arm64_v8a.apk","id":"config.arm64_v8a"},{"file":"main.apk","id":"base"}]}' > "$T/xapk/manifest.json"
(cd "$T/xapk" && zip -q -0 "$D/alpha.xapk" manifest.json main.apk config.arm64_v8a.apk)
echo "no app in here" > "$T/readme.txt"
(cd "$T" && zip -q "$D/empty.xapk" readme.txt && zip -q "$D/notapp.apk" readme.txt)
echo "not a zip" > notzip.apk
