#!/bin/bash
# Merge res/ of the app and its AARs with Debian's aapt (v1): R.java for the app and every library package,
# the AARs' classes.jar contents onto the class paths (target/classes, target/test-classes), and the resource locations for
# Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
shopt -s nullglob
T=target; FW=/usr/share/android-framework-res/framework-res.apk
for f in $T/aar-files/*.aar $T/test-aar-files/*.aar; do   # plexus has no 'aar' unarchiver: unzip here
  kind=$(basename $(dirname $f)); d=$T/${kind%-files}s/$(basename $f .aar)   # aar-files -> aars, test-aar-files -> test-aars
  rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
done
python3 build/fixres.py $T/aars/*/res
S=(); P=""
for d in $T/aars/*; do
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S+=(-S $d/res); fi
  if [ -f $d/AndroidManifest.xml ]; then P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"; fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] || continue; unzip -qo $j -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; done  # 11: jar holds only META-INF
done
for d in $T/test-aars/*; do
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] || continue; unzip -qo $j -d $T/test-classes -x 'META-INF/*' || [ $? -eq 11 ]; done
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets --extra-packages "${P#:}" -I "$FW" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.co.quaberex.dastine
P
