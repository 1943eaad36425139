#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into this module's output,
# their resources beside the app's to Debian's aapt, which writes the R classes of the app and of
# each library, and the resources package. Robolectric finds that package and the app's manifest
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
root=$(cd .. && pwd)
t=$PWD/target
rm -rf "$t/unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/unpacked"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 29 knows neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/classes/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/classes/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.talrenor.app
PROPS
