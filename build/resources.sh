#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path,
# makes R and the resource package with aapt, writes Robolectric's test_config.properties
# and the stand-in servers' TLS keystore.
set -euo pipefail
base=$1
target=$2
android_all=$3
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Robolectric reads a class from android-all before the class path; android-all's old copies of a few
# org.apache.http classes would hide the bundled httpclient's, so Robolectric gets a copy without them
# (robolectric.dependency.dir in the surefire argLine).
mkdir -p "$target/robolectric"
android_all_copy=$target/robolectric/$(basename "$android_all")
if [ ! -f "$android_all_copy" ]; then
    cp "$android_all" "$android_all_copy"
    zip -q -d "$android_all_copy" 'org/apache/http/*'
fi

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
# The test AARs (androidx.test, brought by Robolectric) go on the test class path only.
for aar in "$target"/aar-test/*.aar; do
    unzip -q -o "$aar" classes.jar -d "${aar%.aar}"
    unzip -q -o "${aar%.aar}/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dranotia.dressn
PROPS

keystore=$target/stubs.jks
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storepass changeit -keypass changeit \
        -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.service.example" \
        -ext "SAN=dns:api.service.example,dns:apis.partner.example,dns:api.example,dns:api-host.example" >/dev/null 2>&1
fi
