#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars (their classes into target/classes) and makes
# the resources (target/resources.ap_) and the R classes with Debian's aapt2, against Debian's framework-res.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar flat generated-sources/r && mkdir -p aar flat generated-sources/r classes test-classes/com/android/tools
libs=(); paquetes=()
for a in aars/*.aar; do
  n=$(basename "$a" .aar); d=aar/$n
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "flat/$n.zip"; libs+=(-R "flat/$n.zip"); fi
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R flat/app.zip --java generated-sources/r \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -o resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
