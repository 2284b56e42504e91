#!/usr/bin/env python3
"""Writes, beside each .aar named in the class-path file given, a .jar of the same name holding the
AAR's classes.jar and libs/*.jar, and records it as locally installed so Maven resolves it.

With a second argument, a folder, it also lays out each AAR's resources there (one folder per AAR)
and lists them with their packages in packages.txt, so that the app's aapt step links them and
makes each library's R class. Debian's aapt predates two things some AARs use: the <id> tag
(written as <item type="id">) and the android:lStar attribute of API 31 (left out of the one
styleable that names it)."""
import io, os, re, shutil, sys, zipfile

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

def lay_out_resources(aars, folder):
    shutil.rmtree(folder, ignore_errors=True)
    listed = []
    for index, aar in enumerate(aars):
        with zipfile.ZipFile(aar) as src:
            names = [n for n in src.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not names:
                continue
            package = re.search(r'package="([^"]+)"', src.read("AndroidManifest.xml").decode()).group(1)
            target = os.path.join(folder, str(index))
            for name in names:
                data = src.read(name)
                if name.startswith("res/values") and name.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                    data = text.encode("utf-8")
                path = os.path.join(target, name[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            listed.append(f"{target} {package}")
    with open(os.path.join(folder, "packages.txt"), "w") as f:
        f.write("\n".join(listed) + "\n")

aars = [p for p in open(sys.argv[1]).read().strip().split(os.pathsep) if p.endswith(".aar")]
for path in aars:
    convert(path)
if len(sys.argv) > 2:
    lay_out_resources(aars, sys.argv[2])
