#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven resolved where javac
# and surefire look (test-only AARs into target/test-classes), merges their resources with the
# app's, has Debian's aapt make R for the app and every library package, and writes the
# test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

main_aars=" $(tr ':' ' ' < "$target/aars-main.txt") "
res_dirs=()
packages=()
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    dir="$target/aars/$(basename "$aar" .aar)"
    unzip -qq -o "$aar" -d "$dir"
    dest="$target/test-classes"
    case "$main_aars" in *" $aar "*) dest="$target/classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$dest"; fi
    done
    if [ "$dest" = "$target/classes" ]; then
        if [ -d "$dir/res" ]; then res_dirs+=("$dir/res"); fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
done

python3 tools/merge-res.py "$target/merged-res" src/main/res "${res_dirs[@]}"
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'radio.australia.app' | sort -u | paste -sd ':')
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S "$target/merged-res" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=radio.australia.app
EOF
