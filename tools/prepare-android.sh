#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, puts their classes on the class paths
# (target/classes, target/test-classes) and runs Debian's aapt over the app's resources and theirs,
# making R.java (app package and each library package) and the resource apk Robolectric reads.
# Usage: prepare-android.sh <minSdk> <targetSdk>
set -euo pipefail
cd "$(dirname "$0")/.."
min_sdk=$1 target_sdk=$2
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/android $t/generated-sources/r
rm -rf $t/aar/unpacked
res_dirs=() packages=() assets=()
for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'module-info.class' 'META-INF/*' 2>/dev/null
    done
    [ $scope = main ] || continue
    # An AAR's assets (e.g. PdfBox-Android's fonts and glyph lists) go into the resource apk too.
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # AAR resources are made for aapt2; these four forms are rewritten for aapt 1.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res_dirs+=(-S "$dir/res")
      packages+=("$package")
    elif [ -s "$dir/R.txt" ]; then
      packages+=("$package")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
[ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")
cp src/main/AndroidManifest.xml $t/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$min_sdk" --target-sdk-version "$target_sdk" \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -J $t/generated-sources/r -F $t/android/resources.ap_ --extra-packages "$extra"
