#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun in generate-sources, from the project root).

1. Unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes) and
   its res/ into target/libres, rewritten where Debian's aapt 1 cannot read aapt2-only syntax.
2. Writes src/main/res/values/public.xml, which pins every resource that the committed R.java
   files name to the value they give it (ids are declared there too; attrs cannot be pinned).
3. Runs aapt: target/resources.ap_ (loaded by Robolectric) and the R classes of the libraries in
   target/generated-sources/r (an R whose path is committed under src/main/java is left out).
4. Compiles src/main/cpp/*.c into target/native/libnative-lib.so for this machine.
5. Makes target/localserver.p12, the local server's self-signed key for localhost (once).
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = sys.argv[1]
T = "target"
RES = "src/main/res"
JAVA = "src/main/java"
FILE_TYPES = ("anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
              "mipmap", "raw", "transition", "xml")


def unpack_aars():
    libres, packages = [], {}
    runtime = {os.path.basename(a) for a in glob.glob(T + "/aars/*.aar")}
    for folder, out in ((T + "/aars", T + "/classes"), (T + "/test-aars", T + "/test-classes")):
        for aar in sorted(glob.glob(folder + "/*.aar")):
            name = os.path.basename(aar)
            if folder.endswith("test-aars") and name in runtime:
                continue
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                jars = [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
                refs_r = False
                manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace")
                pkg = re.search(r'package="([^"]+)"', manifest).group(1)
                for j in jars:
                    with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                        for n in cj.namelist():
                            if n.endswith(".class"):
                                data = cj.read(n)
                                refs_r = refs_r or (pkg.replace(".", "/") + "/R$").encode() in data
                        cj.extractall(out, [n for n in cj.namelist() if not n.startswith("META-INF/")])
                if out.endswith("test-classes"):
                    continue
                res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
                if res:
                    dest = os.path.join(T, "libres", name[:-4])
                    shutil.rmtree(dest, ignore_errors=True)
                    z.extractall(dest, res)
                    libres.append(os.path.join(dest, "res"))
                if refs_r:
                    packages[pkg] = True
    return libres, sorted(packages)


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", out))


def rewrite_for_aapt1(res_dir, fw_attrs, renamed):
    """Turns the aapt2-only syntax of a library's res/ into what aapt 1 reads. Attributes that
    framework-res lacks are renamed android_X (the R field name stays) and collected in renamed."""
    for d in glob.glob(res_dir + "/*"):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    macros = {}
    for f in glob.glob(res_dir + "/values*/*.xml"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    missing = lambda m: m.group(1) not in fw_attrs
    fractions = set()
    for f in glob.glob(res_dir + "/values*/*.xml"):
        fractions.update(re.findall(r'<dimen name="([^"]+)">[^<%]+%</dimen>', open(f, encoding="utf-8").read()))

    def rename(m):
        if not missing(m):
            return m.group(0)
        renamed.add(m.group(1))
        return '<attr name="android_%s"' % m.group(1)
    for f in glob.glob(res_dir + "/*/*.xml"):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", s)
        t = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr [^>]*name="android:\w+"[^>]*>',
                   lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), t)
        t = re.sub(r'<item name="android:(\w+)">[^<]*</item>',
                   lambda m: "" if missing(m) else m.group(0), t)
        t = re.sub(r'<attr name="android:(\w+)"', rename, t)
        t = re.sub(r'<dimen name="([^"]+)">([^<%]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', t)
        for name in fractions:
            t = t.replace("@dimen/%s<" % name, "@fraction/%s<" % name).replace('"@dimen/%s"' % name, '"@fraction/%s"' % name)
        if "/layout" in f:
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def committed_ids():
    """(type, R field name) -> id, from every committed R.java (all slices of one table)."""
    ids = {}
    for f in glob.glob(JAVA + "/**/R.java", recursive=True):
        kind = None
        for line in open(f, encoding="utf-8"):
            m = re.search(r"class (\w+)\s*\{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
            # aapt 1 needs attr as the first type, so attr ids cannot keep their slot (0x7f03).
            if m and kind not in (None, "R", "styleable", "attr"):
                ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def defined_resources(res_dirs):
    """(type, R field name) -> resource name of everything the res folders define."""
    found = {}
    tags = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
            "integer": "integer", "bool": "bool", "array": "array", "string-array": "array",
            "integer-array": "array", "plurals": "plurals", "fraction": "fraction"}
    for rd in res_dirs:
        for f in glob.glob(rd + "/*/*"):
            folder = os.path.basename(os.path.dirname(f)).split("-")[0]
            if folder in FILE_TYPES:
                name = os.path.basename(f).split(".")[0]
                found[(folder, name)] = name
            if not f.endswith(".xml") or f.endswith("values/public.xml"):
                continue
            s = open(f, encoding="utf-8", errors="replace").read()
            if folder == "values":
                for tag, name in re.findall(r"<(\w[\w-]*) name=\"([^\"]+)\"", s):
                    kind = tags.get(tag)
                    if tag == "item":
                        continue
                    if kind and not name.startswith("android:"):
                        found[(kind, name.replace(".", "_"))] = name
                for item in re.findall(r"<item\s[^>]*>", s):
                    kind, name = re.search(r'type="(\w+)"', item), re.search(r'name="([^"]+)"', item)
                    if kind and name:
                        found[(kind.group(1), name.group(1))] = name.group(1)
            for name in re.findall(r"@\+id/(\w+)", s):
                found[("id", name)] = name
    return found


def write_public_xml(libres):
    ids = committed_ids()
    found = defined_resources([RES] + libres)
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             "<!-- Generated by tools/build_android.py from the committed R.java files: do not edit. -->",
             "<resources>"]
    for (kind, field), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if kind == "id":
            lines.append('    <item type="id" name="%s"/>' % field)
            found[("id", field)] = field
        if (kind, field) in found:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, found[(kind, field)], value))
    lines.append("</resources>")
    text = "\n".join(lines) + "\n"
    path = RES + "/values/public.xml"
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
        open(path, "w", encoding="utf-8").write(text)


def run_aapt(libres, packages):
    gen = T + "/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK_RES, "-F", T + "/resources.ap_", "-J", gen]
    for d in [RES] + libres:
        cmd += ["-S", d]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    for f in glob.glob(gen + "/**/R.java", recursive=True):
        if os.path.exists(os.path.join(JAVA, os.path.relpath(f, gen))):
            os.remove(f)


def build_native():
    sources = sorted(glob.glob("src/main/cpp/*.c"))
    if not sources:
        return
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    os.makedirs(T + "/native", exist_ok=True)
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", java_home + "/include", "-I", java_home + "/include/linux",
                    "-o", T + "/native/libnative-lib.so"] + sources + ["-ljpeg", "-lpng", "-lwebp"], check=True)


def make_keystore():
    """A self-signed key for localhost and 127.0.0.1, made once: the local server in stubs/ serves
    with it, and the test JVM trusts it (javax.net.ssl.trustStore in pom.xml)."""
    path = T + "/localserver.p12"
    if not os.path.exists(path):
        subprocess.run(["keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", path, "-storepass", "localserver"], check=True)


def main():
    stamp = T + "/libres.done"
    if os.path.exists(stamp):
        libres, packages = [l for l in open(stamp).read().split("\n")[0].split(";") if l], open(stamp).read().split("\n")[1].split(";")
        packages = [p for p in packages if p]
    else:
        libres, packages = unpack_aars()
        fw, renamed = framework_attrs(), set()
        for d in libres:
            rewrite_for_aapt1(d, fw, renamed)
        compat = T + "/libres/aapt1-compat/res"
        os.makedirs(compat + "/values", exist_ok=True)
        open(compat + "/values/attrs.xml", "w").write("<resources>\n%s</resources>\n" % "".join(
            '    <attr name="android_%s" format="reference|float|dimension|color|integer|boolean|string"/>\n' % a
            for a in sorted(renamed)))
        libres.append(compat)
        open(stamp, "w").write(";".join(libres) + "\n" + ";".join(packages))
    write_public_xml(libres)
    run_aapt(libres, packages)
    build_native()
    make_keystore()


main()
