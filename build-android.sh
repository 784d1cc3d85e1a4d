#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Turns the AARs that
# maven-dependency-plugin copied into target/aar-all into:
#   target/aars/<g.a-v>/...           unpacked AARs
#   target/aar-classpath.properties   aar.cp (path-separated) / aar.cp.commas
#   target/resources.ap_              merged resource APK (Debian aapt v1)
#   target/generated-sources/r/       R.java for every library package
#   target/test-classes/com/android/tools/test_config.properties (Robolectric)
#   target/included-src/              links to every file of src/main/java that left-out.txt doesn't name
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")"
T=target
# 0. the sources that compile now: all of src/main/java but the files named in left-out.txt
rm -rf $T/included-src && mkdir -p $T/included-src
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > $T/all-src.txt
grep -o '^src/main/java/[^ #]*' left-out.txt | sed 's|^src/main/java/||' | sort -u > $T/left-out-paths.txt || true
comm -23 $T/all-src.txt $T/left-out-paths.txt | while read -r f; do
  mkdir -p "$T/included-src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/included-src/$f"
done
echo "build-android.sh: $(find $T/included-src -type l | wc -l) of $(wc -l < $T/all-src.txt) source files in the build"
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/aars
# 1. unpack every AAR (once per version)
for f in $T/aar-all/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -f "$d/.done" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.done"; }
done
# 2. class path of the AARs: classes.jar + libs/*.jar
CP=$(ls $T/aars/*/classes.jar $T/aars/*/libs/*.jar 2>/dev/null | sed "s|^|$PWD/|")
{ echo "aar.cp=$(echo "$CP" | paste -sd:)"; echo "aar.cp.commas=$(echo "$CP" | paste -sd,)"; } > $T/aar-classpath.properties
# 3. resources: copy + sanitize library res for aapt v1, then one aapt run
rm -rf $T/lib-res $T/r-all $T/generated-sources/r && mkdir -p $T/lib-res $T/r-all $T/generated-sources/r
RES=(-S src/main/res); PKGS=()
for d in $T/aars/*/; do
  n=$(basename "$d")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" $T/lib-res/$n
  # aapt v1 lacks <id name=../> shorthand; framework-res (API 29) lacks android:lStar (API 31)
  find $T/lib-res/$n -path '*/values*' -name '*.xml' -exec perl -0pi -e \
    's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr name="android:lStar"\s*\/>//g; s/<item name="android:lStar">[^<]*<\/item>//g' {} +
  RES+=(-S $T/lib-res/$n)
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" \
  -J $T/r-all --extra-packages "$EXTRA" -F $T/resources.ap_
# 4. app R is checked in: verify its ids still match what aapt assigned, use the library R's
APP_R=$T/r-all/${APP_PKG//.//}/R.java
CHECKED=src/main/java/${APP_PKG//.//}/R.java
norm() { grep -o 'public static int [A-Za-z0-9_]* *= *0x[0-9a-f]*' "$1" | tr -d ' ' | sed 's/^publicstaticint//' | sort -t= -k1,1; }
# every resource that aapt built must carry the id that the checked-in R.java gives it
DRIFT=$(join -t= <(norm "$CHECKED") <(norm "$APP_R") | awk -F= '$2 != $3')
if [ -n "$DRIFT" ]; then
  echo "build-android.sh: ids differ from $CHECKED (name=checked-in=aapt); pin them in res/values/public.xml" >&2
  echo "$DRIFT" >&2; exit 1
fi
rm "$APP_R"; cp -r $T/r-all/. $T/generated-sources/r/
# 5. Robolectric: binary resources from the APK
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
echo "build-android.sh: $(ls -d $T/aars/*/ | wc -l) AARs, $(echo "$CP" | wc -l) jars, ${#PKGS[@]} R packages"
