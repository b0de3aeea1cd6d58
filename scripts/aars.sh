#!/usr/bin/env bash
# Run by Maven in generate-sources, after target/aars.txt lists the AAR dependencies.
# Unpacks each AAR and puts its classes in target/classes; aapt then makes R for the app and the
# libraries (compiled here with javac, before kotlinc) and the resources file that Robolectric
# loads, found through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
app=com.dorraro.savor.forwhatsapp.status.downloader
out=$PWD/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt (v1) reads no aapt2 shorthand <id name="…"/>
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
find "$out/generated-sources/r" -name R.java -print0 | xargs -0 javac -nowarn --release 17 -d "$out/classes"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app
PROPERTIES
