#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aar,
# links the app's resources and assets with theirs through Debian's aapt into R classes and
# target/resources.apk, and tells Robolectric where the manifest and that apk are.
set -e
t=target
res=(-S src/main/res) packages=
mkdir -p $t/classes $t/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d $t/classes
  if [ -d $dir/res ]; then
    res+=(-S $dir/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J $t/r -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.pririvia.AutoDoor\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
