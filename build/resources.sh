#!/bin/sh
# Puts the AARs' classes on the class path and makes R and target/resources.ap_ with Debian's aapt.
set -e
root=$(pwd)
t=$root/target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""
pkgs=""
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d $d ]; then
    unzip -q -o $aar -d $d
    find $d -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
  fi
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $t/classes; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
$assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $pkgs
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galsario.classroom
P
