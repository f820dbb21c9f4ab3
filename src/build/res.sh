#!/bin/bash
# Android resource step (run by Maven in generate-sources, cwd = project basedir).
# Inputs : target/aar-files/*.aar (copied by maven-dependency-plugin), src/main/res, src/main/AndroidManifest.xml,
#          the committed src/main/java/{com/norralor/horizon,androidx/viewpager}/R.java (they pin the ids)
# Outputs: AAR classes in target/classes, target/resources.ap_ (binary resources for Robolectric),
#          target/generated-sources/r (library R classes), Robolectric's test_config.properties
set -euo pipefail
AAPT2=${AAPT2:-/usr/bin/aapt2}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target/res-build; GEN=target/generated-sources/r
rm -rf "$T" "$GEN" target/aar; mkdir -p "$T/flat" "$T/fwx/res/values" "$GEN" target/aar target/classes

# 0. unpack the AARs; their classes (+ libs/*.jar) go to target/classes
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar); mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d target/classes; done
done

# 1. framework extension: android:attr/* added after API 29 (lStar, localeConfig, ...) with their public ids
cp src/build/fw-attrs-api35.xml "$T/fwx/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$T/fwx/AndroidManifest.xml"
"$AAPT2" compile --dir "$T/fwx/res" -o "$T/fwx/res.zip"
"$AAPT2" link --manifest "$T/fwx/AndroidManifest.xml" -o "$T/fwx/fw-ext.apk" "$T/fwx/res.zip"

# 2. stable ids from the committed R.java files (style fields Foo_Bar -> resource Foo.Bar)
awk '/static final class [a-z_]+ /{t=$5} /public static int [A-Za-z0-9_]+ = 0x/{n=$4; if(t=="style") gsub("_",".",n); sub(";","",$6); print "com.norralor.horizon:" t "/" n " = " $6}' \
  src/main/java/com/norralor/horizon/R.java src/main/java/androidx/viewpager/R.java | sort -u > "$T/stable-ids.txt"

# 3. compile library res (one zip per AAR) and app res
OVERLAYS=(); PKGS=()
for d in target/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then "$AAPT2" compile --dir "$d/res" -o "$T/flat/$n.zip"; OVERLAYS+=(-R "$T/flat/$n.zip"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != androidx.viewpager ] && PKGS+=("$p")   # androidx.viewpager.R is committed
  fi
done
"$AAPT2" compile --dir src/main/res -o "$T/flat/app.zip"

# 4. link: libraries as overlays (alphabetical), app last (highest priority)
"$AAPT2" link -o target/resources.ap_ \
  -I "$FW" -I "$T/fwx/fw-ext.apk" \
  --manifest src/main/AndroidManifest.xml \
  --min-sdk-version 29 --target-sdk-version 35 \
  --auto-add-overlay \
  --stable-ids "$T/stable-ids.txt" --emit-ids "$T/emitted-ids.txt" \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  "${OVERLAYS[@]}" -R "$T/flat/app.zip"
rm -f "$GEN/com/norralor/horizon/R.java" "$GEN/androidx/viewpager/R.java"   # the committed R classes win

# 5. Robolectric binary-resources config
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norralor.horizon
PROPS
