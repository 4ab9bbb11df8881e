#!/usr/bin/env bash
# Android part of the Maven build (run by antrun in generate-sources): jetifies emojicon, unpacks every AAR's
# classes into target/classes, and runs Debian's aapt to make R for the app and for each library with resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
if [ -f $t/.prepared ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer $t/.prepared | head -1)" ]; then
    exit 0
fi
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
emojicon=$(ls $t/aar-files/com.rockerhieu.emojicon.library-*.aar)
java -cp "$JETIFIER_CP" build/Jetify.java "$emojicon" $t/jetified.aar
mv $t/jetified.aar "$emojicon"
res=()
packages=()
for aar in $t/aar-files/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # 11: an excluded name was not in that jar
        [ ! -f "$jar" ] || unzip -qqo "$jar" -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' -d $t/classes || [ $? = 11 ]
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
# aapt v1 does not know AAPT2's <id name="x"/>
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# Robolectric reads the manifest and the resources from here
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=elvora.com.cracknel\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
touch $t/.prepared
