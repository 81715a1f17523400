#!/usr/bin/env python3
"""The Android steps Maven has no plugin for; exec-maven-plugin runs this from the project root in generate-sources.

It reads the main and the test class path (target/cp-main.txt, target/cp-test.txt from dependency:build-classpath),
AARs included, and
- unpacks each AAR's classes.jar and libs/*.jar into target/aar-classes (test-only AARs: target/aar-test-classes),
- merges the AARs' manifests into src/main/AndroidManifest.xml (target/android/AndroidManifest.xml),
- compiles src/main/res and every AAR's res with aapt (v1) into target/android/resources.ap_ and R classes
  (javac into target/classes),
- writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
"""
import io, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

TARGET = os.path.abspath("target")
OUT = os.path.join(TARGET, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
NAME = f"{{{ANDROID}}}name"
ET.register_namespace("android", ANDROID)


def unpack_classes(aars, dest):
    """Every AAR's classes.jar and libs/*.jar into one folder; META-INF/services files are concatenated."""
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    services = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for jar in (n for n in z.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)):
                with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                    for e in j.infolist():
                        if e.filename.startswith("META-INF/services/") and not e.is_dir():
                            services.setdefault(e.filename, []).append(j.read(e).rstrip(b"\n") + b"\n")
                        elif not e.is_dir():
                            j.extract(e, dest)
    for name, parts in services.items():
        with open(os.path.join(dest, name), "wb") as f:
            f.write(b"".join(parts))


def strip_tools(el):
    for e in el.iter():
        for k in [k for k in e.attrib if k.startswith(f"{{{TOOLS}}}")]:
            del e.attrib[k]


def merge_manifest(app, lib):
    """Adds a library manifest's permissions, queries and <application> children to the app's manifest."""
    lib_pkg = lib.get("package")
    application = app.find("application")
    have = {(e.tag, e.get(NAME)): e for e in list(app) + list(application)}
    for e in lib:
        if e.tag in ("uses-permission", "uses-permission-sdk-23", "permission", "uses-feature") and (e.tag, e.get(NAME)) not in have:
            strip_tools(e)
            app.insert(list(app).index(application), e)
            have[(e.tag, e.get(NAME))] = e
        elif e.tag == "queries":
            queries = app.find("queries")
            if queries is None:
                queries = ET.SubElement(app, "queries")
            queries.extend(e)
        elif e.tag == "application":
            for c in e:
                if c.get(f"{{{TOOLS}}}node") == "remove":
                    continue
                strip_tools(c)
                if c.get(NAME, "").startswith("."):
                    c.set(NAME, lib_pkg + c.get(NAME))
                mine = have.get((c.tag, c.get(NAME)))
                if mine is None:
                    application.append(c)
                    have[(c.tag, c.get(NAME))] = c
                else:  # same component declared again: merge attributes and children (Firebase's registrars, startup's initializers)
                    for k, v in c.attrib.items():
                        mine.attrib.setdefault(k, v)
                    names = {(x.tag, x.get(NAME)) for x in mine}
                    mine.extend(x for x in c if (x.tag, x.get(NAME)) not in names)


def library_res(z, dest):
    """Extracts an AAR's res/ for aapt v1: `<id name=…/>` becomes `<item type="id" …/>` and android:lStar (API 31) goes."""
    names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
    for n in names:
        data = z.read(n)
        if re.match(r"res/values[^/]*/[^/]+\.xml$", n):
            text = data.decode("utf-8")
            text = re.sub(r"<id(\s[^>]*?)/>", r'<item type="id"\1/>', text)
            text = re.sub(r"<id(\s[^>]*?)>(.*?)</id>", r'<item type="id"\1>\2</item>', text, flags=re.S)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            data = text.encode("utf-8")
        path = os.path.join(dest, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
    return bool(names)


def main():
    main_cp, test_cp = (open(os.path.join(TARGET, f)).read().strip().split(os.pathsep) for f in ("cp-main.txt", "cp-test.txt"))
    main_aars = [p for p in main_cp if p.endswith(".aar")]
    test_aars = [p for p in test_cp if p.endswith(".aar") and p not in main_aars]
    unpack_classes(main_aars, os.path.join(TARGET, "aar-classes"))
    unpack_classes(test_aars, os.path.join(TARGET, "aar-test-classes"))

    shutil.rmtree(OUT, ignore_errors=True)
    manifest = ET.parse("src/main/AndroidManifest.xml").getroot()
    package = manifest.get("package")
    res_dirs, packages = [os.path.abspath("src/main/res")], []
    for i, aar in enumerate(main_aars + test_aars):
        with zipfile.ZipFile(aar) as z:
            lib = ET.fromstring(z.read("AndroidManifest.xml").decode("utf-8").replace("${applicationId}", package))
            merge_manifest(manifest, lib)
            dest = os.path.join(OUT, "aars", f"{i:03d}-{os.path.basename(aar)[:-4]}")
            if library_res(z, dest):
                res_dirs.append(os.path.join(dest, "res"))
                if lib.get("package") not in packages:
                    packages.append(lib.get("package"))
    merged = os.path.join(OUT, "AndroidManifest.xml")
    ET.ElementTree(manifest).write(merged, encoding="utf-8", xml_declaration=True)

    gen, apk = os.path.join(OUT, "gen"), os.path.join(OUT, "resources.ap_")
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", merged, "-I", FRAMEWORK,
           "--extra-packages", ":".join(packages), "-F", apk, "-J", gen]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith(".java")]
    subprocess.run(["javac", "-J-XX:TieredStopAtLevel=1", "-nowarn", "--release", "17", "-d", os.path.join(TARGET, "classes")] + sources, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\nandroid_custom_package={package}\n")


main()
