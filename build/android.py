#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), run from the project's root:

1. unpacks the AARs that Maven copied to target/aars (target/test-aars for tests only) and puts
   their classes on the class path (target/classes, target/test-aar-classes);
2. links src/main/res with the AARs' resources by Debian's aapt v1 into target/resources.ap_,
   after rewriting the aapt2-only syntax of the AARs' res/ into its aapt v1 form;
3. checks that every id of the committed R.java has its value in the linked table;
4. writes the R class of each library package that the libraries' classes use;
5. writes Robolectric's test_config.properties.

Usage: python3 build/android.py <android-all jar>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_R = os.path.join(ROOT, "src/main/java/pt/drasano/motorista/R.java")
# Libraries whose resources override those of the libraries they build on come first.
FIRST = ("material-", "preference-", "appcompat-")


def run(*cmd):
    """Runs aapt, leaving out its warnings on the later `android` ids (harmless)."""
    done = subprocess.run(cmd, capture_output=True, text=True)
    noise = ("ResourceType W", "Package not found for resource")
    sys.stderr.writelines(l for l in done.stderr.splitlines(True) if not any(n in l for n in noise))
    done.check_returncode()


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(TARGET, "aar", name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar"))
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes_dir, [n for n in z.namelist() if not n.endswith("module-info.class")])
    return out


def fix_res(res):
    """aapt v1 reads what aapt2 accepts, once rewritten: same resources, older syntax."""
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for f in files:
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            text = open(f, encoding="utf-8").read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value
    declared = set()
    used = set()
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        if os.path.basename(os.path.dirname(f)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', new))
        else:
            used.update(re.findall(r'"@\+?id/([\w.]+)"', new))
        if new != text:
            open(f, "w", encoding="utf-8").write(new)
    # Layouts name ids before they declare them: aapt v1 wants them declared first.
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_layout_ids.xml"), "w") as f:
            f.write("<resources>\n")
            f.writelines('  <item type="id" name="%s"/>\n' % n for n in missing)
            f.write("</resources>\n")


def android_extra(android_all, res_dirs):
    """framework-res.apk is API 29: a second `android` package holds the later names the
    libraries use, with their public ids as android.R in android-all gives them."""
    colors, attrs = set(), set()
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, "*", "*.xml")):
            text = open(f, encoding="utf-8").read()
            colors.update(re.findall(r"@android:color/(system_\w+)", text))
            attrs.update(re.findall(r"android:(lStar)\b", text))
    ids = {}
    for kind in ("attr", "color"):
        out = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$" + kind],
                             check=True, capture_output=True, text=True).stdout
        ids[kind] = dict(re.findall(r"int (\w+) = (-?\d+);", out))
    base = os.path.join(TARGET, "android-extra")
    shutil.rmtree(base, ignore_errors=True)
    os.makedirs(os.path.join(base, "res", "values"))
    with open(os.path.join(base, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    values, public = [], []
    for name in sorted(attrs):
        values.append('<attr name="%s" format="float"/>' % name)
        public.append('<public type="attr" name="%s" id="0x%08x"/>' % (name, int(ids["attr"][name])))
    for name in sorted(colors):
        values.append('<color name="%s">#ff000000</color>' % name)
        public.append('<public type="color" name="%s" id="0x%08x"/>' % (name, int(ids["color"][name])))
    for file, lines in (("values.xml", values), ("public.xml", public)):
        with open(os.path.join(base, "res", "values", file), "w") as f:
            f.write("<resources>\n  " + "\n  ".join(lines) + "\n</resources>\n")
    apk = os.path.join(TARGET, "android-extra.apk")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(base, "AndroidManifest.xml"),
        "-S", os.path.join(base, "res"), "-F", apk)
    return apk


def read_symbols(path):
    """R.txt: `int type name 0x7f...` and `int[] styleable Name { ... }`, by (type, name)."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def check_app_r(symbols):
    text = open(APP_R, encoding="utf-8").read()
    wrong = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
            linked = symbols.get((kind, name), (None, None))[1]
            if linked is None or int(linked, 16) != int(value, 16):
                wrong.append("%s/%s: R.java %s, linked %s" % (kind, name, value, linked))
    if wrong:
        sys.exit("R.java ids differ from the linked resources:\n  " + "\n  ".join(wrong))


def library_r(aar_dir, symbols, out_dir):
    r_txt = os.path.join(aar_dir, "R.txt")
    if not os.path.exists(r_txt):
        return
    package = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, "AndroidManifest.xml")).read()).group(1)
    needle = (package.replace(".", "/") + "/R$").encode()
    with zipfile.ZipFile(os.path.join(aar_dir, "classes.jar")) as z:
        if not any(needle in z.read(n) for n in z.namelist() if n.endswith(".class")):
            return
    classes = {}
    for kind, name in read_symbols(r_txt):
        if (kind, name) in symbols:
            java_type, value = symbols[(kind, name)]
            value = value.replace("{", "{ ").replace("}", " }") if java_type == "int[]" else value
            classes.setdefault(kind, []).append("    public static %s %s = %s;" % (java_type, name, value))
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, fields in sorted(classes.items()):
            f.write("  public static final class %s {\n%s\n  }\n" % (kind, "\n".join(fields)))
        f.write("}\n")


def main():
    android_all = sys.argv[1]
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-aar-classes")
    aars = sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")),
                  key=lambda a: ([os.path.basename(a).startswith(f) for f in FIRST] + [True]).index(True))
    main_names = {os.path.basename(a) for a in aars}
    dirs = [unpack(a, classes) for a in aars]
    for a in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        if os.path.basename(a) not in main_names:
            unpack(a, test_classes)
    res_dirs = [os.path.join(d, "res") for d in dirs if os.path.isdir(os.path.join(d, "res"))]
    for res in res_dirs:
        fix_res(res)
    extra = android_extra(android_all, res_dirs)

    gen = os.path.join(TARGET, "aapt-r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-I", extra, "-F", os.path.join(TARGET, "resources.ap_"),
            "-J", gen, "--output-text-symbols", gen]
    run(*cmd)

    symbols = read_symbols(os.path.join(gen, "R.txt"))
    check_app_r(symbols)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    for d in dirs:
        library_r(d, symbols, r_dir)

    props = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pt.drasano.motorista\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_")))


if __name__ == "__main__":
    main()
