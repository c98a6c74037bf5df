#!/bin/sh
# Called by Maven (generate-sources) from the project directory; $1 = the JDK's jar tool.
# target/aars/{main,test}/*.aar were copied there by maven-dependency-plugin.
# - unpacks every AAR, puts its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
# - compiles app + AAR resources with aapt into target/resources.ap_ and R.java for every package that has resources
# - writes Robolectric's com/android/tools/test_config.properties
set -eu
JAR=$1
B=$PWD/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP=$(manifest_package src/main/AndroidManifest.xml)
rm -rf "$B/aar" "$B/generated-sources/r" "$B/res"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"

# aapt (v1) has no "navigation" resource type: stage the app's res with navigation/ renamed to xml/
cp -r src/main/res "$B/res"
navs=""
for n in "$B"/res/navigation*; do
  [ -d "$n" ] || continue
  navs="$navs $(cd "$n" && ls *.xml | sed 's/\.xml$//')"
  x=$B/res/xml${n##*/navigation}; mkdir -p "$x" && mv "$n"/* "$x"/ && rmdir "$n"
done
grep -rl '@navigation/' "$B/res" | xargs -r sed -i 's#@navigation/#@xml/#g'
res="" pkgs=""
for scope in main test; do
  out=$B/classes; [ $scope = test ] && out=$B/test-classes
  for f in "$B"/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$B/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && "$JAR" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && "$JAR" xf "$j")
    done
    rm -rf "$out/META-INF/MANIFEST.MF"
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res="$res -S $d/res"
      [ -s "$d/R.txt" ] && pkgs="$pkgs:$(manifest_package "$d/AndroidManifest.xml")"
    fi
  done
done
# aapt (v1) rejects some aapt2-isms found in AARs (and in Android Studio made nav graphs):
# forward @id/ references in layouts/graphs, <id name=".."/> and re-declared formats of android: attrs
find "$B/res" "$B/aar/main" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' | xargs -r sed -i 's#"@id/#"@+id/#g'
find "$B/aar/main" -path '*/res/values*' -name '*.xml' | xargs -r sed -i \
  -e 's#<id name="\([^"]*\)"\( */>\|></id>\)#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
# API-29 aapt has no android:lStar (API 31): drop it from the styleable, alias its index to the app attr lStar below
find "$B/aar/main" -path '*/res/values*' -name '*.xml' | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
# a stand-in in stubs/ may carry res/ of its own (package named by stubs/AndroidManifest.xml), merged like an AAR's
if [ -d stubs/res ]; then res="$res -S $PWD/stubs/res"; pkgs="$pkgs:$(manifest_package stubs/AndroidManifest.xml)"; fi
pkgs=${pkgs#:}
echo "aapt: $(echo $res | wc -w | xargs -I{} expr {} / 2) AAR res dirs; R for $APP and $pkgs"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S "$B/res" $res \
  -I "$FRAMEWORK" \
  -J "$B/generated-sources/r" --extra-packages "$pkgs" \
  -F "$B/resources.ap_"

# give the app's R an R.navigation class again (same ids as in R.xml)
if [ -n "$navs" ]; then
  r=$B/generated-sources/r/$(echo "$APP" | tr . /)/R.java
  { echo "    public static final class navigation {"
    awk -v names="$navs" 'BEGIN { n = split(names, a, " "); for (i = 1; i <= n; i++) want[a[i]] = 1 }
      /public static final class / { inxml = ($5 == "xml") }
      inxml && /public static final int / { f = $5; sub(/=.*/, "", f); if (f in want) print }' "$r"
    echo "    }"; echo "}"; } > "$r.nav"
  sed -i '$d' "$r" && cat "$r.nav" >> "$r" && rm "$r.nav"
fi
r=$B/generated-sources/r/androidx/core/R.java
[ -f "$r" ] && sed -i 's#^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' "$r"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=$APP
PROPS
