#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin, generate-sources): puts every AAR's classes on
# the class path, makes the R classes of the app and of every library with Debian's aapt, writes the
# resource table, and writes Robolectric's test_config.properties.
# Usage: tools/android-build.sh BUILD_DIR   (the AARs are in BUILD_DIR/aar, copied by the build)
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
build=$1
aars=$build/aar
classes=$build/classes
res_root=$build/aar-res
gen=$build/generated-sources/r
mkdir -p "$classes" "$gen" "$build/test-classes/com/android/tools"
rm -rf "$res_root"
mkdir -p "$res_root"

res_args=()
packages=()
[ -d "$top/src/main/res" ] && res_args+=(-S "$top/src/main/res")
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$res_root/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    # AAR classes (and bundled jars) reach the compile and test class paths through the output folder.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects the <id name="…"/> shorthand in values.
        grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        res_args+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.zalvavan.iptv$' | paste -sd: -)
assets=$top/src/main/assets
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" \
    -I "$build/platform/android-link.jar" \
    --extra-packages "$extra" -J "$gen" -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.zalvavan.iptv
PROPS
