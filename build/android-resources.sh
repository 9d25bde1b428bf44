#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: puts the AARs' classes on the class paths,
# links src/main/res with the libraries' resources through aapt (v1) into target/resources.ap_,
# compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/gen"

unpack() { # $1 = aar, $2 = class output folder; prints the resource folder when the AAR has resources
    local name d
    name=$(basename "$1" .aar); d="$T/aar/$name"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"; (cd "$d" && jar xf "$1")
        [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "$d/classes.jar")
        for lib in "$d"/libs/*.jar; do [ -f "$lib" ] && (cd "$2" && jar xf "$lib"); done
        # aapt v1 does not know aapt2's shorthand <id name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then echo "$d"; fi
}

res_args=(); packages=()
for aar in "$T"/aars/main/*.aar; do
    d=$(unpack "$aar" "$T/classes")
    if [ -n "$d" ]; then
        res_args+=(-S "$d/res")
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes" >/dev/null; done

# aapt cannot read android-all 15's table; API 33's, stored uncompressed, serves as the framework.
fw="$T/aar/framework.apk"
if [ ! -f "$fw" ]; then
    mkdir -p "$T/aar/framework"
    (cd "$T/aar/framework" && jar xf "$T"/aars/framework/android-all-*.jar resources.arsc AndroidManifest.xml)
    (cd "$T/aar/framework" && jar -c0Mf "$fw" resources.arsc AndroidManifest.xml)
fi

rm -rf "$T/gen"; mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/gen" -F "$T/resources.ap_"
# The app's own R.java is committed: its ids are pinned by res/values/public.xml.
rm -f "$T/gen/app/solrelio/R.java"
javac -nowarn --release 17 -d "$T/classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.solrelio
PROPS
