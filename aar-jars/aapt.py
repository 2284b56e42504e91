#!/usr/bin/env python3
"""Runs Debian's aapt for the app: R.java for com.evterio.comm and for every library package laid
out by aar2jar.py, and the packaged resources (app's first, so they win) that Robolectric reads.
Arguments: R source folder, resource APK, manifest, res folder, assets folder, framework APK,
library resources folder."""
import os, subprocess, sys

r_dir, apk, manifest, res, assets, framework, libres = sys.argv[1:8]
os.makedirs(r_dir, exist_ok=True)
libraries = [line.split() for line in open(os.path.join(libres, "packages.txt")) if line.strip()]
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", r_dir, "-M", manifest, "-S", res]
for folder, _ in libraries:
    command += ["-S", folder]
command += ["--extra-packages", ":".join(package for _, package in libraries)]
command += ["-A", assets, "-I", framework, "-F", apk]
sys.exit(subprocess.call(command))
