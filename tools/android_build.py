#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources).

Unpacks the aar libraries onto the class paths, builds the resource table and R with Debian's
aapt, writes the libraries' R classes, the view binding classes of the layouts and
Robolectric's test_config.properties.

Usage: android_build.py <android-all.jar> <R package> <build directory>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID_ALL, R_PACKAGE = sys.argv[1], sys.argv[2]
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
TARGET = os.path.abspath(sys.argv[3])
WORK = os.path.join(TARGET, "android")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
RES = os.path.abspath("src/main/res")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")


def run(*cmd):
    return subprocess.run(cmd, check=True, capture_output=True, text=True).stdout


def unpack_jar(jar, classes):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or (name.startswith("META-INF/") and not name.endswith(".kotlin_module")):
                continue
            z.extract(name, classes)


def unpack_aars(scope, classes):
    """Unzips each aar of target/aars/<scope>; returns their folders."""
    folders = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", scope, "*.aar"))):
        folder = os.path.join(WORK, "aars", os.path.basename(aar)[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(aar) as z:
                z.extractall(folder)
            for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack_jar(jar, classes)
            fix_ids(os.path.join(folder, "res"))
        folders.append(folder)
    return folders


def fix_ids(res):
    """aapt 1 takes no <id name="x"/> in values: rewrite it as an item."""
    for values in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)


def framework_shim():
    """The android: attrs newer than framework-res.apk, under their real ids, as package android."""
    shim = os.path.join(WORK, "shim")
    apk = os.path.join(shim, "shim.apk")
    if os.path.exists(apk):
        return apk
    known = set(re.findall(r"attr/(\w+)", run("aapt", "dump", "resources", FRAMEWORK_RES)))
    consts = run("javap", "-cp", ANDROID_ALL, "-constants", "android.R$attr")
    attrs = [(n, int(v)) for n, v in re.findall(r"static final int (\w+) = (\d+);", consts)
             if n not in known and int(v) > 0x01010606]
    os.makedirs(os.path.join(shim, "res", "values"), exist_ok=True)
    with open(os.path.join(shim, "res", "values", "attrs.xml"), "w") as out:
        out.write("<resources>\n")
        for name, value in attrs:
            fmt = ' format="float"' if name == "lStar" else ' format="reference|string|integer|boolean|color|float|dimension|fraction"'
            out.write(f'  <attr name="{name}"{fmt}/>\n  <public type="attr" name="{name}" id="0x{value:08x}"/>\n')
        out.write("</resources>\n")
    with open(os.path.join(shim, "AndroidManifest.xml"), "w") as out:
        out.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run("aapt", "package", "-f", "-x", "-M", os.path.join(shim, "AndroidManifest.xml"),
        "-S", os.path.join(shim, "res"), "-F", apk)
    return apk


def merge_manifests(folders):
    """The app's manifest plus each library's <application> children, each component once."""
    ET.register_namespace("android", ANDROID_NS[1:-1])
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    root = ET.parse(MANIFEST).getroot()
    app = root.find("application")
    seen = {(e.tag, e.get(ANDROID_NS + "name")) for e in app}
    for folder in folders:
        path = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        lib_app = ET.parse(path).getroot().find("application")
        for element in (lib_app if lib_app is not None else []):
            key = (element.tag, element.get(ANDROID_NS + "name"))
            if key in seen:
                # the same component again: keep the children (ML Kit's registrars) it adds
                known = next(e for e in app if (e.tag, e.get(ANDROID_NS + "name")) == key)
                names = {c.get(ANDROID_NS + "name") for c in known}
                known.extend(c for c in element if c.get(ANDROID_NS + "name") not in names)
                continue
            seen.add(key)
            app.append(element)
    merged = os.path.join(WORK, "AndroidManifest.xml")
    ET.ElementTree(root).write(merged, encoding="utf-8", xml_declaration=True)
    text = open(merged, encoding="utf-8").read().replace("${applicationId}", R_PACKAGE)
    open(merged, "w", encoding="utf-8").write(text)
    return merged


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def library_r_classes(folders, app_symbols):
    """Each library's R from its R.txt, with the app's ids (as Android's Gradle plugin does)."""
    for folder in folders:
        r_txt = os.path.join(folder, "R.txt")
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or not os.path.exists(manifest) or os.path.getsize(r_txt) == 0:
            continue
        package = ET.parse(manifest).getroot().get("package")
        if not package or package == R_PACKAGE:
            continue
        by_type = {}
        for (kind, name) in read_symbols(r_txt):
            if (kind, name) in app_symbols:
                by_type.setdefault(kind, []).append((name,) + app_symbols[(kind, name)])
        out_dir = os.path.join(GEN, *package.split("."))
        os.makedirs(out_dir, exist_ok=True)
        with open(os.path.join(out_dir, "R.java"), "w") as out:
            out.write(f"package {package};\n\npublic final class R {{\n")
            for kind in sorted(by_type):
                out.write(f"  public static final class {kind} {{\n")
                for name, java_type, value in sorted(by_type[kind]):
                    value = value.replace("{", "{ ").replace("}", " }") if java_type == "int[]" else value
                    out.write(f"    public static {java_type} {name} = {value};\n")
                out.write("  }\n")
            out.write("}\n")


def camel(name, upper):
    words = [w for w in re.split(r"[_\W]+", name) if w]
    text = "".join(w[:1].upper() + w[1:] for w in words)
    return text if upper else text[:1].lower() + text[1:]


def view_class(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewStub", "SurfaceView", "TextureView", "ViewGroup"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def view_bindings():
    """A binding class for each layout: its root and each view with an id (as Android's build does)."""
    out_dir = os.path.join(GEN, "app", "databinding")
    os.makedirs(out_dir, exist_ok=True)
    for layout in sorted(glob.glob(os.path.join(RES, "layout", "*.xml"))):
        name = os.path.basename(layout)[:-4]
        binding = camel(name, True) + "Binding"
        root = ET.parse(layout).getroot()
        root_type = view_class(root.tag)
        fields = []
        for element in root.iter():
            view_id = element.get(ANDROID_NS + "id")
            if not view_id or element is root and root.tag == "merge":
                continue
            id_name = view_id.split("/", 1)[1]
            if element.tag == "include":
                included = element.get("layout").split("/", 1)[1]
                fields.append((camel(id_name, False), camel(included, True) + "Binding", id_name, "include"))
            else:
                fields.append((camel(id_name, False), view_class(element.tag), id_name,
                               "root" if element is root else "view"))
        lines = [f"package app.databinding;\n", "import android.view.LayoutInflater;",
                 "import android.view.View;", "import android.view.ViewGroup;",
                 "import androidx.viewbinding.ViewBinding;", f"import {R_PACKAGE}.R;\n",
                 f"/** Binding of layout/{name}.xml, written by the build. */",
                 f"public final class {binding} implements ViewBinding {{",
                 f"  private final {root_type} rootView;"]
        lines += [f"  public final {t} {f};" for f, t, _, _ in fields]
        lines += [f"\n  private {binding}({root_type} rootView) {{", "    this.rootView = rootView;"]
        for f, t, i, kind in fields:
            # an <include android:id> gives the included root that id: the root is the view itself
            found = "rootView" if kind == "root" else f"rootView.findViewById(R.id.{i})"
            lines.append(f"    this.{f} = {t}.bind({found});" if kind == "include" else f"    this.{f} = {found};")
        lines += ["  }\n", "  @Override", f"  public {root_type} getRoot() {{ return rootView; }}\n",
                  f"  public static {binding} inflate(LayoutInflater inflater) {{",
                  "    return inflate(inflater, null, false);", "  }\n",
                  f"  public static {binding} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{",
                  f"    View root = inflater.inflate(R.layout.{name}, parent, false);",
                  "    if (attachToParent) parent.addView(root);", "    return bind(root);", "  }\n",
                  f"  public static {binding} bind(View rootView) {{",
                  f"    return new {binding}(({root_type}) rootView);", "  }", "}\n"]
        open(os.path.join(out_dir, binding + ".java"), "w").write("\n".join(lines))


def main():
    os.makedirs(WORK, exist_ok=True)
    main_aars = unpack_aars("main", os.path.join(TARGET, "classes"))
    unpack_aars("test", os.path.join(TARGET, "test-classes"))
    shim = framework_shim()
    merged = merge_manifests(main_aars)
    symbols_dir = os.path.join(WORK, "symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(GEN, exist_ok=True)
    resources = os.path.join(WORK, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", merged, "-I", FRAMEWORK_RES, "-I", shim, "-S", RES]
    for folder in main_aars:
        if os.path.isdir(os.path.join(folder, "res")):
            cmd += ["-S", os.path.join(folder, "res")]
    assets = os.path.abspath("src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", GEN, "--custom-package", R_PACKAGE, "--output-text-symbols", symbols_dir, "-F", resources]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stderr)
    library_r_classes(main_aars, read_symbols(os.path.join(symbols_dir, "R.txt")))
    view_bindings()
    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as out:
        out.write(f"android_resource_apk={resources}\nandroid_merged_manifest={merged}\n"
                  f"android_custom_package={R_PACKAGE}\n")


if __name__ == "__main__":
    main()
