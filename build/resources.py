#!/usr/bin/env python3
"""Android resource step of the Maven build (what the Android Gradle plugin does, with Debian's aapt).

Run by maven-antrun-plugin in generate-sources:
  build/resources.py <project dir> [<build dir>, target by default]
1. Opens each AAR that maven-dependency-plugin copied to target/aar: its classes.jar and libs/*.jar
   go into target/classes (META-INF/*.kotlin_module kept), its res/ and R.txt into target/aar/x/.
2. Rewrites what Debian's aapt (Android 10) can't read in the libraries' resources: aapt2's
   <macro> (inlined), <id> tags, redefined android: attributes, and attributes newer than the
   framework-res.apk it compiles against.
3. Pins each id of the shipped com/wt/poclite/ui/R.java in a generated public.xml, then runs
   aapt over the app's and the libraries' resources: target/resources.ap_ (the packaged table).
4. Writes each library's R class (its R.txt names, the ids of the packaged table) to
   target/generated-sources/r, and com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.wt.poclite.ui"

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(root, "target")
aar_dir = os.path.join(target, "aar")
x_dir = os.path.join(aar_dir, "x")
classes = os.path.join(target, "classes")
gen_res = os.path.join(target, "res-gen")
r_out = os.path.join(target, "generated-sources", "r")
main = os.path.join(root, "src", "main")


def open_aars():
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        lib = os.path.join(x_dir, name[:-4])
        shutil.rmtree(lib, ignore_errors=True)
        os.makedirs(lib)
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                    aar.extract(entry, lib)
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = aar.extract(entry, lib)
                    with zipfile.ZipFile(jar) as j:
                        for e in j.namelist():
                            if e.endswith("/") or e == "module-info.class":
                                continue
                            if e.startswith("META-INF/") and not e.endswith(".kotlin_module") \
                                    and not e.startswith("META-INF/services/"):
                                continue
                            j.extract(e, classes)
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs.append((lib, package))
    return libs


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", out))


MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
ANDROID_ATTR = re.compile(r'android:(\w+)')


def fix_library_res(res, known):
    """Rewrites one library's res/ in place so that aapt 1 takes it."""
    for d in os.listdir(res):
        # Folders for Android versions newer than the framework aapt knows.
        v = re.search(r"-v(\d+)$", d)
        if v and int(v.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(dirpath, f)
            text = open(path, encoding="utf-8").read()
            new = text
            if "<macro " in new:
                macros = dict(MACRO.findall(new))
                new = MACRO.sub("", new)
                MACROS.update(macros)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:\w+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
            IDS.update(re.findall(r"@\+?id/(\w+)", new))
            FILES.append(path)


MACROS = {}
FILES = []
IDS = set()


def expand_macros_and_new_attrs(known):
    def expand(value):
        for _ in range(10):
            value = re.sub(r"@macro/(\w+)", lambda m: MACROS[m.group(1)], value)
        return value
    for path in FILES:
        text = open(path, encoding="utf-8").read()
        new = expand(text) if "@macro/" in text else text
        # Attributes newer than the framework aapt compiles against: their items, uses and
        # declarations go (the host runs a newer Android, where the library's code still works).
        new = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                     lambda m: "" if m.group(1) not in known else m.group(0), new)
        new = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                     lambda m: "" if m.group(1) not in known else m.group(0), new)
        new = re.sub(r'\s+android:(\w+)="[^"]*"',
                     lambda m: "" if m.group(1) not in known else m.group(0), new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def shipped_ids():
    """(type, name) -> id of every R file that ships with the sources: the app's R.java, and the
    R files of libraries that are not served (their resources are the app's own here)."""
    ids = {}
    for src in (os.path.join(main, "java"), os.path.join(root, "stubs", "main")):
        for dirpath, _, files in os.walk(src):
            for f in files:
                m = re.match(r"R(?:\$(\w+))?\.java$", f)
                if not m:
                    continue
                text = open(os.path.join(dirpath, f), encoding="utf-8").read()
                typ = m.group(1)
                for part in re.split(r"class (\w+)", text)[1:] if typ is None else ["", typ, text][1:]:
                    if re.fullmatch(r"\w+", part):
                        typ_now = part
                        continue
                    for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+|\d+);", part):
                        ids[(typ_now, name)] = int(value, 0)
    return ids


def public_xml(defined=None):
    """public.xml from the shipped R files, so that the table gives each name its shipped id.
    With defined, only the names that the resources define (while some are still missing)."""
    lines = ["<resources>"]
    shipped = shipped_ids()
    for (typ, name), value in sorted(shipped.items()):
        if typ != "styleable" and (defined is None or (typ, name) in defined):
            lines.append(f'    <public type="{typ}" name="{name}" id="0x{value:08x}"/>')
    # aapt 1 stops ("First type is not attr!") unless attr is type 0x01 or that slot is empty,
    # and the shipped R holds attr at 0x04. So once the app's names are pinned, each type that has
    # none of them pinned pins one library resource: a shipped type above its shipped entries,
    # any other type in a free slot. Slot 0x01 stays empty.
    if defined:
        slots, top = {}, {}
        for (typ, _), value in shipped.items():
            slots[typ] = value >> 16 & 0xff
            top[typ] = max(top.get(typ, -1), value & 0xffff)
        free = (t for t in range(2, 0x100) if t not in slots.values())
        done = {typ for (typ, name) in shipped if typ != "styleable" and (typ, name) in defined}
        for (typ, name) in sorted(defined):
            if typ in done or typ == "styleable":
                continue
            done.add(typ)
            slot = slots[typ] if typ in slots else next(free)
            lines.append(f'    <public type="{typ}" name="{name}" id="0x7f{slot:02x}{top.get(typ, -1) + 1:04x}"/>')
    # aapt 1 wants an id declared before an @id/ use; aapt 2 did not.
    lines += [f'    <item type="id" name="{i}"/>' for i in sorted(IDS)]
    lines.append("</resources>")
    values = os.path.join(gen_res, "values")
    os.makedirs(values, exist_ok=True)
    open(os.path.join(values, "public.xml"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def run_aapt(libs):
    tmp = os.path.join(target, "res-aapt")
    shutil.rmtree(tmp, ignore_errors=True)
    os.makedirs(tmp)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(main, "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", gen_res, "-S", os.path.join(main, "res")]
    for lib, _ in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            cmd += ["-S", os.path.join(lib, "res")]
    assets = os.path.join(main, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", tmp, "--output-text-symbols", tmp, "-F", os.path.join(target, "resources.ap_")]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines() if "libpng warning" not in l and l.strip()]
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + "\n".join(errors))
    return os.path.join(tmp, "R.txt")


def symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        table[(typ, name)] = (kind, value)
    return table


def library_styleables(r_txt, table):
    """The styleables of one R.txt with the table's attr ids. Framework attrs keep their ids from
    R.txt, also those newer than the framework aapt knows (the host's newer Android has them);
    each array is sorted by id, as obtainStyledAttributes wants, and the indices follow."""
    arrays, members = {}, {}
    for line in open(r_txt, encoding="utf-8"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        if typ != "styleable":
            continue
        if kind == "int[]":
            arrays[name] = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
        else:
            members[name] = int(value)
    out = {}
    for array, ids in arrays.items():
        pairs = []
        for field, index in members.items():
            if not field.startswith(array + "_") or index >= len(ids):
                continue
            attr = field[len(array) + 1:]
            if ids[index] >> 24 == 0x01:
                pairs.append((ids[index], field))
            elif ("attr", attr) in table:
                pairs.append((int(table[("attr", attr)][1], 16), field))
        pairs.sort()
        out[array] = ("int[]", "{ " + ", ".join(f"0x{i:08x}" for i, _ in pairs) + " }")
        for position, (_, field) in enumerate(pairs):
            out[field] = ("int", str(position))
    return out


def write_library_r(libs, table):
    shutil.rmtree(r_out, ignore_errors=True)
    done = set()
    for lib, package in libs:
        r_txt = os.path.join(lib, "R.txt")
        if package in done or package == APP_PACKAGE or not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        done.add(package)
        styleables = library_styleables(r_txt, table)
        by_type = {}
        for line in open(r_txt, encoding="utf-8"):
            _, typ, name, _ = line.rstrip("\n").split(" ", 3)
            entry = styleables.get(name) if typ == "styleable" else table.get((typ, name))
            if entry:
                by_type.setdefault(typ, []).append((name,) + entry)
        out = [f"package {package};", "", "public final class R {"]
        for typ in sorted(by_type):
            out.append(f"    public static final class {typ} {{")
            for name, kind, value in by_type[typ]:
                if kind == "int[]":
                    out.append(f"        public static int[] {name} = {value};")
                else:
                    out.append(f"        public static int {name} = {value};")
            out.append("    }")
        out.append("}")
        d = os.path.join(r_out, *package.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w", encoding="utf-8").write("\n".join(out) + "\n")


def check_app_ids(table):
    for (typ, name), value in shipped_ids().items():
        got = table.get((typ, name), (None, None))[1]
        if typ != "styleable" and got is not None and int(got, 16) != value:
            sys.exit(f"R.{typ}.{name}: the sources hold 0x{value:08x}, the resource table {got}")


def test_config():
    d = os.path.join(classes, "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n")
        f.write(f"android_merged_manifest={os.path.join(main, 'AndroidManifest.xml')}\n")
        f.write(f"android_merged_assets={os.path.join(main, 'assets')}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


def main_step():
    os.makedirs(classes, exist_ok=True)
    libs = open_aars()
    known = framework_attrs()
    for lib, _ in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            fix_library_res(os.path.join(lib, "res"), known)
    expand_macros_and_new_attrs(known)
    shutil.rmtree(gen_res, ignore_errors=True)
    public_xml(set())
    public_xml(symbols(run_aapt(libs)))
    table = symbols(run_aapt(libs))
    check_app_ids(table)
    write_library_r(libs, table)
    test_config()


if __name__ == "__main__":
    main_step()
