#!/usr/bin/env bash
# Called by Maven at generate-sources: fetches the Android libraries of build/android-deps.txt,
# unpacks their classes onto the class paths and makes R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/deps" "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

# Many AAR POMs name AAR dependencies without their type, so the flat list is fetched as it is.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  grep -v '^#' build/android-deps.txt | while IFS=: read -r g a v type scope; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$T/deps/pom.xml"
mvn -q -B -f "$T/deps/pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/deps"

unpack() { unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
res=(-S src/main/res)
packages=()
grep -v '^#' build/android-deps.txt | while IFS=: read -r g a v type scope; do echo "$a-$v.$type ${scope:-main}"; done > "$T/deps/files"
while read -r file scope; do
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  if [ "${file##*.}" = jar ]; then
    unpack "$T/deps/$file" "$dest"
    continue
  fi
  dir=$T/aar/${file%.aar}
  rm -rf "$dir" && unzip -qo "$T/deps/$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$dest"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar" "$dest"; done
  if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 lacks a few forms that aapt2 takes
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # material's password eye animates through inline <aapt:attr> drawables: use its plain states
    eye=$dir/res/drawable/design_password_eye.xml
    [ -f "$eye" ] && sed -i -e '/<transition/,/\/>/d' -e 's/animated-selector/selector/' "$eye"
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done < "$T/deps/files"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.qualadex.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/aapt" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.qualadex.android
PROPS
