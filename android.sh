# Unpacks the AARs onto the class path and builds R and the resource table with Debian's aapt.
# Argument: the build directory.
set -e
cd "$(dirname "$0")"
t=$(realpath -m "${1:-target}"); app=002_com/src/main
mkdir -p $t/classes $t/generated-sources/r $t/aar-res $t/test-classes/com/android/tools
# Glide's annotation processor writes its sources anew each build
rm -rf $t/generated-sources/annotations
res=""; pk=""
for f in $t/aar/*.aar; do n=$(basename $f .aar)
  mkdir -p $t/aar-x/$n; unzip -o -q $f classes.jar -d $t/aar-x/$n && (cd $t/classes && unzip -o -q $t/aar-x/$n/classes.jar -x 'META-INF/*')
  if unzip -l $f 'res/*' >/dev/null 2>&1; then unzip -o -q $f 'res/*' AndroidManifest.xml -d $t/aar-res/$n
    find $t/aar-res/$n/res -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
    find $t/aar-res/$n/res -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res="$res -S $t/aar-res/$n/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$n/AndroidManifest.xml)
    # the project holds its own androidx.recyclerview.R
    [ "$p" = androidx.recyclerview ] || pk="$pk:$p"; fi
done
aapt package -f -m --auto-add-overlay -M $app/AndroidManifest.xml -S $app/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pk#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.abilvcha.main\n' "$PWD/$app/AndroidManifest.xml" "$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
