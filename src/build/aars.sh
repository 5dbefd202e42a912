#!/usr/bin/env bash
# Expands the AARs that Maven copied into target/aar (main) and target/aar-test (tests): their
# classes onto the class paths, their resources linked with the app's by Debian's aapt into
# target/resources.ap_, and one R class per library package into target/generated-sources/r.
set -euo pipefail
t=target x=target/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for kind in aar aar-test; do
	out=$t/classes; [ $kind = aar-test ] && out=$t/test-classes
	for aar in "$t/$kind"/*.aar; do
		d=$x/$kind-$(basename "$aar" .aar)
		unzip -qo "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
		if [ $kind = aar ] && [ -d "$d/res" ]; then
			# Debian's aapt wants ids as items, and knows no android:lStar (API 31).
			find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
			res+=(-S "$d/res")
			packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
		fi
	done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
	-F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
# The app's own R.java is committed; its ids are kept by res/values/public.xml.
rm "$t/generated-sources/r/com/brilevio/simpletext/R.java"
