#!/bin/bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources), in place of the Android SDK.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}   $3 = framework-res.apk (Debian android-framework-res)
# Input: target/aar-files/main/*.aar and target/aar-files/test/*.aar (maven-dependency-plugin copy-dependencies).
# Output: target/classes/<AAR classes>, target/test-classes/<androidx.test classes>,
#         target/generated-sources/r/**/R.java, target/resources.ap_,
#         target/test-classes/com/android/tools/test_config.properties (read by Robolectric).
set -euo pipefail
base=$1; out=$2; fw=$3
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "aapt.sh: needs Debian's aapt and $fw: apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
app_pkg=com.soda.mobile.android
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aars"
mkdir -p "$gen" "$out/aars" "$out/classes" "$out/test-classes/com/android/tools"

res_args=(); asset_args=(); pkgs=(com.zendesk.sdk)
if [ -d "$base/src/main/assets" ]; then asset_args+=(-A "$base/src/main/assets"); fi
for aar in "$out"/aar-files/main/*.aar; do
  d=$out/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # classes.jar and libs/*.jar -> target/classes (on the compile and the test class path)
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes"; fi
  done
  # res/ and assets/ -> aapt; the AAR's manifest package gets its own R class (same ids as the app's R)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then asset_args+=(-A "$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Robolectric's test-scope AARs (androidx.test:monitor, espresso-idling-resource): classes only
for aar in "$out"/aar-files/test/*.aar; do
  if [ -f "$aar" ]; then
    unzip -p "$aar" classes.jar > "$out/tmp-classes.jar"
    unzip -qo "$out/tmp-classes.jar" -d "$out/test-classes"
    rm -f "$out/tmp-classes.jar"
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -v -e '^$' -e "^$app_pkg\$" || true; } | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$fw" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/resources.ap_"

# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads exactly these three keys
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
