#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar-main and target/aar-test:
# puts their classes on the class paths, links the app's and their resources with aapt into
# target/resources.ap_ with an R class per library package, and points Robolectric at that apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -e "$t/aar-main/$name.aar" ]; then classes=$t/classes; else classes=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$t/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 wants <item type="id"> and knows no attribute newer than API 29 (android:lStar).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay --no-version-vectors -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -M src/main/AndroidManifest.xml -m -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The app's own R is the checked-in src/main/java/.../R.java (its ids are pinned by res/values/public.xml).
rm $t/generated-sources/r/com/zennolor/jp/hikariid/hikariid_measurement/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
