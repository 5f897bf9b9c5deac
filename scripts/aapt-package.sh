#!/usr/bin/env bash
# Packages the app's resources with the libraries' ones through Debian's aapt, for the Maven build
# (generate-sources). Puts each AAR's classes on the class path (main or test), rewrites the three
# constructs of the libraries' res/ that aapt 10 can't read, writes target/resources.ap_ (read by
# Robolectric) and the libraries' R classes; the app's own R class is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=() packages=()
for kind in main test; do
  classes=$t/classes; [ "$kind" = test ] && classes=$t/test-classes
  for aar in "$t/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$classes" || [ $? = 11 ]; }
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e '/android:lStar/d' {} +
      find "$d/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$d/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
# The app's R class is the committed one, with its numbers pinned by res/values/public.xml.
rm -f "$t/generated-sources/r/com/torrezo/livewallpaperbyha/R.java"
# android:lStar (API 31) was dropped for aapt 10; androidx.core still reads its index, which then
# points at the library's own lStar attribute, equally unset.
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static int ColorStateListItem_lStar = ([0-9]+);)/\1 public static int ColorStateListItem_android_lStar = \2;/' {} +
