#!/usr/bin/env bash
# Android resource step of the Maven build (run from pom.xml in generate-sources):
# unpacks the AARs' classes, runs Debian's aapt on src/main/res with the AARs' res to generate R
# and the resource package (.ap_, with src/main/assets), and writes Robolectric's test config.
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar"

res=(-S "$base/src/main/res")
for aar in "$out"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Main AARs go on the main class path and give their res; test-only ones (androidx.test) go
    # on the test class path.
    if [ -f "$out/aars/main/$name.aar" ]; then
        classes=$out/classes
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    else
        classes=$out/test-classes
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.tallezo.xeroand
CONFIG
