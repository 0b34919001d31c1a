#!/usr/bin/env bash
# Makes the copied libraries usable: each AAR is unpacked under aars/<name> (its res/ made readable
# by aapt v1), and every class of the AARs and jars is expanded into classes/.
set -euo pipefail
target=$1
rm -rf "$target/aars" && mkdir -p "$target/aars" "$target/classes"
for f in "$target"/libraries/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.aar)
      unzip -qo "$f" -d "$target/aars/$name"
      for j in "$target/aars/$name"/classes.jar "$target/aars/$name"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
      done
      if [ -d "$target/aars/$name/res/values" ]; then
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$target/aars/$name"/res/values*/*.xml
      fi ;;
    *.jar)
      unzip -qo "$f" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' ;;
  esac
done
