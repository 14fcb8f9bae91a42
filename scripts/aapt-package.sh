#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources): prepares the unpacked AARs for Debian's aapt 1,
# makes the resource package and every R class, compiles R, and puts each AAR's classes on the
# class path.
# Usage: aapt-package.sh <basedir> <build dir>
set -euo pipefail
base=$1; out=$2
aars=$out/aars; gen=$out/generated-sources/aapt; classes=$out/classes; tclasses=$out/test-classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$tclasses/com/android/tools"

res_args=(); pkgs=()
for aar in "$out"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects three forms in today's AAR resources; rewrite them in the unpacked copies.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qo "$dir/classes.jar")
done
# AARs that only the tests use (androidx.test's monitor and what it brings) go to the test classes.
for aar in "$out"/aar-test-files/*.aar; do
  [ -f "$out/aar-files/$(basename "$aar")" ] && continue
  unzip -qo -p "$aar" classes.jar > "$out/test-classes.jar.tmp" && (cd "$tclasses" && unzip -qo "$out/test-classes.jar.tmp")
  rm -f "$out/test-classes.jar.tmp"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)

# Robolectric finds the binary resources through this file on the test class path.
cat > "$tclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evvivan.warranty
PROPS
