#!/usr/bin/env bash
# Build step run by Maven (generate-sources): takes in the AARs' classes and res/, makes the R classes
# and the resource APK with aapt, and compiles the native stand-in with gcc.
# Arguments: framework-res.apk, java.home
set -e
cd "$(dirname "$0")/.."
FRAMEWORK=$1
JAVA_HOME_DIR=$2
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
res_args=(-S src/main/res)
packages=com.elrorel.skeleton
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
for aar in $T/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  rm -rf $T/test-aar/monitor && unzip -q -o "$aar" -d $T/test-aar/monitor
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -I "$FRAMEWORK" --extra-packages "$packages" -F $T/resources.ap_
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o $T/native/lib$(basename "$c" .c).so "$c" -lpthread
done
