#!/usr/bin/env python3
"""Writes, beside each .aar named in the class-path file given, a .jar of the same name holding the
AAR's classes.jar and libs/*.jar, and records it as locally installed so Maven resolves it."""
import io, os, sys, zipfile

def convert(aar):
    jar = aar[:-4] + ".jar"
    if os.path.exists(jar) and os.path.getmtime(jar) >= os.path.getmtime(aar):
        return
    seen = set()
    with zipfile.ZipFile(aar) as src, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        inner = [n for n in src.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in inner:
            with zipfile.ZipFile(io.BytesIO(src.read(name))) as part:
                for entry in part.infolist():
                    if entry.is_dir() or entry.filename in seen:
                        continue
                    seen.add(entry.filename)
                    out.writestr(entry, part.read(entry))
    os.replace(jar + ".tmp", jar)
    marker = os.path.join(os.path.dirname(aar), "_remote.repositories")
    line = os.path.basename(jar) + ">=\n"
    existing = open(marker).read() if os.path.exists(marker) else ""
    if line not in existing:
        with open(marker, "a") as f:
            f.write(line)

for path in open(sys.argv[1]).read().strip().split(os.pathsep):
    if path.endswith(".aar"):
        convert(path)
