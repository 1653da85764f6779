# Links the app's and the AARs' resources with Debian's aapt2 and tells Robolectric where they are.
set -e
t=$PWD/target; rm -rf $t/res $t/gen; mkdir -p $t/res $t/classes $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $d.zip \
    && p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
# Debian's framework-res (SDK 29) lacks android:dataExtractionRules (SDK 31), so the linked copy of
# the manifest leaves it out; Robolectric reads src/main/AndroidManifest.xml itself.
grep -v dataExtractionRules src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --manifest $t/AndroidManifest.xml --java $t/gen --custom-package androidx.appcompat \
  --extra-packages ${p#:} $(for z in $t/res/*.zip; do echo -R $z; done)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.MelvaRen.MelvaRen\n' \
  $t/app.apk $PWD/src/main/AndroidManifest.xml $t/assets > $t/test-classes/com/android/tools/test_config.properties
