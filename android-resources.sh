#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build; run by exec-maven-plugin in generate-sources,
# from the project root. Inputs: target/aar-main.txt and target/aar-test.txt, the AAR files (in the
# local Maven repository) of the runtime and of the test-only class path, written by
# maven-dependency-plugin:build-classpath. Outputs:
#   target/classes, target/test-classes   the classes of those AARs (classes.jar, libs/*.jar)
#   target/generated-sources/r            R.java of the app and of every library, same ids
#   target/resources.ap_                  the app's binary resources, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
set -euo pipefail

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-resources.sh: installing Debian packages aapt and android-framework-res" >&2
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi

T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=(-S src/main/res)   # the app's resources first: with --auto-add-overlay the first one wins
packages=()
n=0
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mapfile -t aars < <(tr ':' '\n' < "$T/aar-$scope.txt")
  for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    d=$T/aar/$((n += 1))-$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$dest" && jar xf "$j"); fi
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> (lifecycle 2.3, savedstate 1.1 use it)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_" 2>&1 | { grep -v 'libpng warning' || true; } >&2

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
