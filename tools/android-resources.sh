#!/usr/bin/env bash
# Build step (generate-sources, run by pom.xml): puts the AARs' classes on the class paths, runs
# Debian's aapt over the app's and the AARs' resources (library R classes, target/resources.ap_)
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aapt"
res=(); packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  # AARs of the main class path go to target/classes, test-only ones to target/test-classes
  out="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither the short <id name="x"/> nor android:lStar (API 31)
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt (API 29) doesn't know newer manifest attributes: it gets a copy without them
sed -e 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the app's own R.java is the hand-written one in src/main/java (public.xml keeps its ids)
rm -f "$T/generated-sources/r/art/dinkel/mindora/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=art.dinkel.mindora
PROPS
