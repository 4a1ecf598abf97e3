#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project folder, after maven-dependency-plugin
# copied the AndroidX AARs (and their plain jars) to target/aar (main) and target/aar-test (test).
#  1. unzips each one's classes (classes.jar, libs/*.jar, or the jar itself) into target/classes or
#     target/test-classes, and its res/ + AndroidManifest.xml into target/aar/NAME/;
#  2. aapt compiles src/main/res and every AAR's res/ into target/resources.ap_ and writes R.java for the
#     app's package and for each AAR's package into target/generated-sources/aapt;
#  3. writes Robolectric's test_config.properties (manifest, resource APK, package) into target/test-classes.
#     (the keys that org.robolectric.internal.DefaultManifestFactory reads, Robolectric 4.18.1)
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of copied .aar/.jar files, $2: class folder
  mkdir -p "$2"
  for f in "$1"/*.jar; do unzip -qo "$f" -d "$2"; done
  for f in "$1"/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$f" -d "$d" AndroidManifest.xml R.txt 'classes.jar' 'libs/*' 'res/*' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

# Every AAR with resources joins the resource APK (-S), every AAR with an R.txt gets its R class.
res=() pkgs=()
for d in $T/aar/*/ $T/aar-test/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Two fixes to the AARs' values.xml for Debian's aapt 1: it does not know aapt2's <id name=".."/> short form;
# and framework-res.apk is API 29, without android:lStar (API 31), which androidx.core's ColorStateListItem names:
# rename it to an app attribute, so that R.styleable.ColorStateListItem_android_lStar still exists for core's code.
sed -i -e 's/<id name=/<item type="id" name=/' \
       -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
       $T/aar*/*/res/values/values.xml

# Robolectric reads one manifest, merging nothing, and takes the package's activities from the binary manifest
# inside the resource APK: make it the app's plus the activity that ui-test-manifest declares, in which
# createComposeRule() shows its content.
mkdir -p $T/test-manifest $T/test-classes/com/android/tools
sed -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  -e "s/\${applicationId}/tech.briteno.solaryscharackters/" src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml

rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay \
  -M $T/test-manifest/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/aapt -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tech.briteno.solaryscharackters
EOF
