#!/usr/bin/env bash
# Called by Maven before compiling: unpacks the AARs that pom.xml copied into target/aar (their
# classes into target/classes, or target/test-classes for the tests' own), then has aapt build R
# and the resource package that Robolectric loads.
set -e
mkdir -p target/classes target/test-classes target/generated-sources/r
res=()
packages=
for scope in main test; do
    out=target/classes
    [ $scope = test ] && out=target/test-classes
    for aar in target/aar/$scope/*.aar; do
        dir=${aar%.aar}
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
        done
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "${packages#:}" -J target/generated-sources/r -F target/resources.ap_
