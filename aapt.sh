#!/bin/bash
# Usage: aapt.sh AAR... (run by maven-antrun-plugin in generate-sources).
# Adapted from the recipe tried here (shared/android-build): the SDK part's package
# com.mivilin.rescuesdk also gets an R, whose strings live in the app's res.
# Unpacks each AAR, puts its classes into target/classes, links app + AAR resources with
# aapt 1 (Debian's, API 29 framework) into target/resources.ap_ + R.java, and points
# Robolectric at them through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
S=(); P=(); mkdir -p target/aars target/assets target/classes target/test-classes/com/android/tools
for aar in "$@"; do
  d=target/aars/$(basename "$aar" .aar); mark=target/classes/META-INF/aar/${d##*/}
  if [ ! -e "$mark" ] || [ ! -d "$d" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d target/classes; done
    rm -rf target/classes/module-info.class target/classes/META-INF/versions
    # aapt 1 + API 29 framework: drop API 30+ qualifier folders, rewrite aapt2-only syntax
    rm -rf "$d"/res/*-v3[0-9]
    [ ! -d "$d/res" ] || find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    [ ! -d "$d/res" ] || find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # aapt2 <macro>s (material >= 1.7): inline them
    if grep -rqs '<macro ' "$d/res"; then
      find "$d/res" -name '*.xml' -exec perl -0pi -e 'BEGIN { for (glob(shift)) { open F, $_; local $/;
        $_ = <F>; $m{$1} = $2 while /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
        s/\s*<macro name="[^"]+">[^<]*<\/macro>//g; s/\@macro\/([\w.]+)/$m{$1}/g' "$d/res/values*/*.xml" {} +
    fi
    mkdir -p "${mark%/*}" && touch "$mark"
  fi
  [ ! -d "$d/assets" ] || cp -r "$d/assets/." target/assets/
  [ ! -d "$d/res" ] || S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ ! -d src/main/assets ] || cp -r src/main/assets/. target/assets/
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A target/assets -J target/generated-sources/r -F target/resources.ap_
# Library code reads <its package>.R$styleable.X etc.: give every library package an R whose
# nested classes extend the app's (static fields resolve through superclasses).
R=target/generated-sources/r/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$R"
for pkg in $(printf '%s\n' "${P[@]}" com.mivilin.rescuesdk | sort -u | grep -vx "$APP"); do
  mkdir -p "target/generated-sources/r/${pkg//.//}"
  { echo "package $pkg; public final class R {"
    sed -n "s/^ *public static class \([a-z]*\) {.*/  public static class \1 extends $APP.R.\1 {}/p" "$R"
    echo "}"; } > "target/generated-sources/r/${pkg//.//}/R.java"
done
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/target/assets
android_custom_package=$APP
EOF
