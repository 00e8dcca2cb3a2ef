#!/bin/sh
# Writes the R classes of the AARs in $1 from their R.txt into the source folder $2, as Android's
# build does for libraries. Each (type, name) gets one id shared by every package; styleable
# indexes stay as given. Packages whose R is committed or made by aapt are skipped.
set -e
cd "$1"
for aar in *.aar; do
  pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
  case "$pkg" in
    com.cyrovan|androidx.lifecycle.viewmodel.savedstate|androidx.work|androidx.startup) continue ;;
  esac
  unzip -p "$aar" R.txt 2>/dev/null | sed "s|^|$pkg |"
done | awk -v out="$2" '
  function finish() { if (file != "") { if (type != "") print "  }" > file; print "}" > file; close(file) } }
  {
    if ($1 != pkg) {
      finish(); pkg = $1; type = ""
      dir = out "/" pkg; gsub(/\./, "/", dir); system("mkdir -p " dir)
      file = dir "/R.java"
      print "package " pkg ";\n\npublic final class R {" > file
    }
    if ($3 != type) {
      if (type != "") print "  }" > file
      type = $3; print "  public static final class " type " {" > file
    }
    if ($2 == "int[]") { line = $0; sub(/^[^{]*/, "", line); print "    public static final int[] " $4 " = " line ";" > file }
    else if (type == "styleable") print "    public static final int " $4 " = " $5 ";" > file
    else { key = type "/" $4; if (!(key in ids)) ids[key] = next_id++; printf "    public static final int %s = 0x%08x;\n", $4, 2113929216 + ids[key] > file }
  }
  END { finish() }'
