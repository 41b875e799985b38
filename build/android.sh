#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AARs onto the class path, runs
# Jetifier on OneSignal, then aapt: com.ordertiger.R and the libraries' R classes, the resources
# apk, and the config that tells Robolectric where they are. Args: jetifier class path, java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target JCP=$1 JAVA=$2
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar) d=$T/aar/$(basename "$f" .aar)
  [ -f "$d/AndroidManifest.xml" ] && continue
  case $n in com.onesignal.*)
    "$JAVA" -cp "$JCP" build/Jetify.java "$f" "$T/$n-jetified.aar"; f=$T/$n-jetified.aar;;
  esac
  unzip -qo "$f" -d "$d"
  out=$T/classes; case $n in androidx.test.*) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
done
res=() pkgs=()
for d in "$T"/aar/*/; do
  case $d in */androidx.test.*) continue;; esac
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_" 2>&1
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=com.ordertiger" \
  > "$T/test-classes/com/android/tools/test_config.properties"
