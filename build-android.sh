#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, compiles and links
# the Android resources with aapt2 (R.java and target/resources.ap_) and tells Robolectric where
# the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/res-zips"

# 1. and 2. Unpack each AAR once per clean build and compile its resources.
if [ ! -f "$target/aars.done" ]; then
    for aar in "$target"/aars/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$target/aar-unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        out=$target/classes
        case "$name" in monitor-*|espresso-idling-resource-*) out=$target/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # The API 29 framework has no android:lStar (core 1.9.0 declares it).
            [ -f "$dir/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
            aapt2 compile --dir "$dir/res" -o "$target/res-zips/$name.zip"
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > "$target/res-zips/$name.package"
        fi
    done
    touch "$target/aars.done"
fi

# The app's own resources, then the link that writes R for the app and every library package.
rm -f "$target/app-res.zip"
aapt2 compile --dir "$base/src/main/res" -o "$target/app-res.zip"
libs=()
for zip in "$target"/res-zips/*.zip; do libs+=(-R "$zip"); done
packages=$(cat "$target"/res-zips/*.package | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    --java "$target/generated-sources/r" --auto-add-overlay "${libs[@]}" -R "$target/app-res.zip" \
    --extra-packages "$packages"

# 5. Robolectric reads the manifest and the linked resources from here.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belrarel.downloader.vvdownloader
EOF
