#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Unpacks the androidx AARs listed in target/aars.txt (their classes go to target/classes),
runs Debian's aapt over src/main/res and the AARs' res into target/resources.ap_, keeps the
given R classes (the app's R.java and androidx/*/R$x.java) in place of the generated ones,
and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
AARS = os.path.join(TARGET, "aars")
GEN = os.path.join(TARGET, "generated-sources", "r")
CLASSES = os.path.join(TARGET, "classes")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
GIVEN = os.path.join(BASE, "src", "main", "java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(AARS, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(CLASSES, [n for n in z.namelist() if n.endswith(".class")])
    # aapt v1 reads neither <id name=".."/> nor the API 31 attr android:lStar
    for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        with open(values, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            with open(values, "w", encoding="utf-8") as f:
                f.write(fixed)
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    return out, package


def keep_given(package):
    """Drops from the generated R of a package the nested classes given as R$x.java files."""
    path = os.path.join(GEN, *package.split("."), "R.java")
    given = {os.path.basename(p)[2:-5] for p in glob.glob(os.path.join(GIVEN, *package.split("."), "R$*.java"))}
    if not given or not os.path.exists(path):
        return
    kept, skip = [], False
    for line in open(path, encoding="utf-8"):
        m = re.match(r"    public static final class (\w+) \{", line)
        if m:
            skip = m.group(1) in given
        if not skip:
            kept.append(line)
        elif line.startswith("    }"):
            skip = False
    with open(path, "w", encoding="utf-8") as f:
        f.writelines(kept)


def main():
    os.makedirs(CLASSES, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    with open(os.path.join(TARGET, "aars.txt")) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p]
    res_dirs, packages = [], []
    for aar in aars:
        out, package = unpack(aar)
        packages.append(package)
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-S", os.path.join(BASE, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", GEN,
            "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(GEN, "com", "dravatix", "applications", "aod", "R.java"))
    for package in packages:
        keep_given(package)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_"), "com.dravatix.applications.aod"))


if __name__ == "__main__":
    main()
