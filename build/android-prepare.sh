#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AARs that Maven copied to target/aars, puts their classes on the
# class path, writes the settings resources from the build's properties, makes R and the resource package with
# Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/unpacked $t/generated-sources/r $t/settings-res/values $t/assets

unpack() { # $1: folder of copied AARs, $2: classes folder
  for aar in $(find "$1" -name '*.aar' | sort); do
    d=$t/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      fi
    fi
    echo "$d"
  done
}
main=$(unpack $t/aars/main $t/classes)
unpack $t/aars/test $t/test-classes > /dev/null

cat > $t/settings-res/values/settings.xml <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="backend_url" translatable="false">${BACKEND_URL}</string>
    <string name="webapp_url" translatable="false">${WEBAPP_URL}</string>
    <string name="directions_url" translatable="false">${DIRECTIONS_URL}</string>
    <string name="google_maps_key" translatable="false">${MAPS_KEY}</string>
</resources>
XML

args=(-S src/main/res -S $t/settings-res)
pkgs=()
for d in $main; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$extra"

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.selvaren.express
PROPS
