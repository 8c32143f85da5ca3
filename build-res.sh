#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R and the resource package with aapt.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/generated-sources/r; mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=(); P=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n; mkdir -p $d
  unzip -q -o "$a" -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $d/res/values/values.xml 2>/dev/null || true
    S+=(-S $d/res); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $( [ -d src/main/assets ] && echo -A src/main/assets) "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.velrirel.story.recorder
P
