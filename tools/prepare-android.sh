#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR libraries onto the class paths,
# makes R and the resource apk with Debian's aapt, tells Robolectric where they are, and makes
# the stand-in server's self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
base="$PWD"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"

res_args=()
for scope in main test; do
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    [ -d "$target/aar/$scope" ] || continue
    for aar in "$target"/aar/"$scope"/*/*.aar; do
        out="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
        rm -rf "$out" && mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
        done
        if [ "$scope" = main ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
            res_args+=(-S "$out/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.browser:androidx.coordinatorlayout:androidx.recyclerview:com.google.android.gms.base:com.google.android.gms.common \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galterio.cagtaxi
EOF

# The stand-in serves https for the hosts the app names; the tests' JVM trusts its certificate.
standin="$target/standin"
if [ ! -f "$standin/truststore.p12" ]; then
    mkdir -p "$standin"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=cdn.infohost.example" -ext "SAN=dns:cdn.infohost.example,dns:ws.infohost.example,dns:cdn.splash-media.example" \
        -keystore "$standin/keystore.p12" -storetype PKCS12 -storepass standin -keypass standin -noprompt
    keytool -exportcert -alias standin -keystore "$standin/keystore.p12" -storepass standin -file "$standin/standin.crt"
    keytool -importcert -alias standin -file "$standin/standin.crt" -keystore "$standin/truststore.p12" \
        -storetype PKCS12 -storepass standin -noprompt
fi
