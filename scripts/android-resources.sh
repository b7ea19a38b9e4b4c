#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes) and links
# their resources with the project's through Debian's aapt, which writes R for every package.
# The SDK's manifest is merged into the game's first, as the manifest merger does.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
manifest=$target/AndroidManifest.xml
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# the SDK's permissions go before the game's application, its application's children at its end
awk -v sdk="$root/src/main/AndroidManifest.xml" '
    /<application/ { while ((getline line < sdk) > 0) {
        if (line ~ /<\/application>/) inside = 0
        if (inside) children = children line "\n"
        else if (line ~ /<uses-permission/) print line
        if (line ~ /<application>/) inside = 1 } }
    /<\/application>/ { printf "%s", children }
    { print }' "$root/example/AndroidManifest.xml" > "$manifest"

resources=(-S "$root/src/main/res" -S "$root/example/res")
packages=com.lormeren.appengine:com.lormeren.smartads:com.lormeren.gazeustestad.sdk
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay -M "$manifest" "${resources[@]}" -I "$framework" \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.lormeren.euchre
PROPS
