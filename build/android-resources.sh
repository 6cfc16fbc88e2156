#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the AndroidX AARs that the dependency plugin
# copied to target/aar, puts their classes on the class paths, compiles the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_ with R sources for every package, and
# writes the config that tells Robolectric where the manifest and the resource table are.
set -euo pipefail
base=$1 target=$2 gen=$3
work=$target/aar-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # $1: folder of .aar files, $2: where their classes go
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ -d "$work/$name" ] && continue
        unzip -qo "$aar" -d "$work/$name"
        for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        done
        echo "$name" >> "$work/$(basename "$2").list"
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res_args=() packages=()
for dir in $(cat "$work/classes.list"); do
    manifest=$work/$dir/AndroidManifest.xml
    [ -f "$manifest" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    [ -d "$work/$dir/res" ] || continue
    # aapt 1 knows neither API 31's lStar attribute nor aapt2's <id name=...> shorthand.
    find "$work/$dir/res" -name '*.xml' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$work/$dir/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.example | paste -sd:)

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
CONFIG
