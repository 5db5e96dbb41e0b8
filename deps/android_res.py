#!/usr/bin/env python3
"""Turns the AARs that Maven copied into something Maven and Robolectric can use.

usage: android_res.py SRC_MAIN TARGET ANDROID_ALL_JAR
  SRC_MAIN  the app's src/main (AndroidManifest.xml, res/)
  TARGET    this module's target/ (aar/main and aar/all filled by maven-dependency-plugin)
  ANDROID_ALL_JAR  android-all, whose android.R gives the ids of framework attributes newer than API 29

- classes.jar and libs/*.jar of each runtime AAR go into TARGET/classes, of each test-only AAR
  into TARGET/test-classes (META-INF kept only for Kotlin modules and services);
- the libraries' res/ are made readable by Debian's aapt v1 (see BUILD.md), then one aapt run
  links the app's res with theirs against framework-res.apk (API 29) and a small "android"
  package holding the newer framework attributes and colours that they name, at their real ids:
  R.java of the app, the resource APK;
- one R class a library package, holding that library's own R.txt names at the merged values;
- all R classes compiled into TARGET/classes;
- com/android/tools/test_config.properties for Robolectric in TARGET/test-classes.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'


def run(cmd, check=True):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode and check:
        sys.stderr.write(r.stdout)
        sys.exit('failed: ' + ' '.join(cmd[:3]) + ' …')
    return r


def framework_ids(android_all, rtype):
    out = run(['javap', '-classpath', android_all, '-constants', 'android.R$' + rtype]).stdout
    return dict(re.findall(r'int (\w+) = (-?\d+);', out))


def build_compat(work, android_all, missing):
    """A package named "android" with the framework resources API 29 lacks, at API 35's ids."""
    root = os.path.join(work, 'compat')
    shutil.rmtree(root, ignore_errors=True)
    os.makedirs(os.path.join(root, 'res', 'values'))
    with open(os.path.join(root, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    public, values = [], []
    for rtype in sorted({t for t, _ in missing}):
        ids = framework_ids(android_all, rtype)
        for t, name in sorted(missing):
            if t == rtype:
                public.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, name, int(ids[name])))
                values.append('<attr name="%s" format="float|string|reference|color|integer|boolean|dimension|enum|flags"/>' % name
                              if t == 'attr' else '<color name="%s">#ff000000</color>' % name)
    with open(os.path.join(root, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n%s\n%s\n</resources>\n' % ('\n'.join(values), '\n'.join(public)))
    apk = os.path.join(root, 'compat.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(root, 'AndroidManifest.xml'),
         '-S', os.path.join(root, 'res'), '-F', apk])
    return apk


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith('/'):
                continue
            if n.startswith('META-INF/') and not (n.endswith('.kotlin_module') or n.startswith('META-INF/services/')):
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    return re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text), macros


def prepare_library_res(src, dest, macros):
    """Copies one library's res/ with the aapt v1 fixes; drops API 30+ folders."""
    for folder in sorted(os.listdir(src)):
        m = re.search(r'-v(\d+)(-|$)', folder)
        if m and int(m.group(1)) >= 30:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            s = os.path.join(src, folder, name)
            d = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if name.endswith('.xml'):
                with open(s, encoding='utf-8') as f:
                    text = f.read()
                if folder.startswith('values'):
                    text, found = fix_values(text)
                    macros.update(found)
                else:
                    text = re.sub(r'"@id/', '"@+id/', text)
                with open(d, 'w', encoding='utf-8') as f:
                    f.write(text)
            else:
                shutil.copyfile(s, d)


def inline_macros(root, macros):
    if not macros:
        return
    for dirpath, _, files in os.walk(root):
        for name in files:
            if not name.endswith('.xml'):
                continue
            p = os.path.join(dirpath, name)
            with open(p, encoding='utf-8') as f:
                text = f.read()
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
            if new != text:
                with open(p, 'w', encoding='utf-8') as f:
                    f.write(new)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { … }'."""
    rows = []
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                rows.append(tuple(parts))
    return rows


def write_r_class(package, names, merged, gen):
    by_type = {}
    for (jtype, rtype, name) in names:
        key = (rtype, name)
        if key in merged:
            by_type.setdefault(rtype, {})[name] = (merged[key][0], merged[key][1])
    out = [f'package {package};', '', 'public final class R {']
    for rtype in sorted(by_type):
        out.append(f'  public static final class {rtype} {{')
        for name, (jtype, value) in sorted(by_type[rtype].items()):
            if jtype == 'int[]':
                out.append(f'    public static final int[] {name} = {value.strip()};')
            else:
                out.append(f'    public static final int {name} = {value.strip()};')
        out.append('  }')
    out.append('}')
    d = os.path.join(gen, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('\n'.join(out) + '\n')


def main():
    src_main, target, android_all = sys.argv[1], sys.argv[2], sys.argv[3]
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    work = os.path.join(target, 'android')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    main_aars = sorted(os.listdir(os.path.join(target, 'aar', 'main')))
    test_aars = sorted(set(os.listdir(os.path.join(target, 'aar', 'all'))) - set(main_aars))

    libraries, macros = [], {}
    for aar, folder, dest in [(a, 'main', classes) for a in main_aars] + [(a, 'all', test_classes) for a in test_aars]:
        with zipfile.ZipFile(os.path.join(target, 'aar', folder, aar)) as z:
            names = z.namelist()
            for n in names:
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    unpack_jar(z.read(n), dest)
            if folder != 'main':
                continue
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            lib_dir = os.path.join(work, 'lib', aar[:-4])
            os.makedirs(lib_dir)
            z.extractall(lib_dir, [n for n in names if n.startswith('res/') or n == 'R.txt'])
            res = None
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                res = os.path.join(lib_dir, 'fixed-res')
                prepare_library_res(os.path.join(lib_dir, 'res'), res, macros)
            rtxt = os.path.join(lib_dir, 'R.txt')
            libraries.append((aar, package, res, read_symbols(rtxt) if os.path.exists(rtxt) else []))
    for _, _, res, _ in libraries:
        if res:
            inline_macros(res, macros)

    gen = os.path.join(work, 'gen')
    symbols = os.path.join(work, 'symbols')
    os.makedirs(gen)
    os.makedirs(symbols)
    # The app's res comes first, then material and appcompat, then the rest (overlay order).
    order = {'material': 0, 'appcompat': 1, 'appcompat-resources': 2}
    lib_res = [res for aar, _, res, _ in sorted(
        libraries, key=lambda l: order.get(re.sub(r'^[^-]*\.|-[0-9][^-]*$', '', l[0]).split('.')[-1], 9))
        if res]
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(src_main, 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-J', gen, '--output-text-symbols', symbols, '-F', os.path.join(target, 'resources.ap_')]
    app_res = os.path.join(src_main, 'res')
    if os.path.isdir(app_res):
        cmd += ['-S', app_res]
    for res in lib_res:
        cmd += ['-S', res]
    missing = set()
    while True:
        extra = ['-I', build_compat(work, android_all, missing)] if missing else []
        r = run(cmd + extra, check=False)
        found = set(re.findall(r'unable to find attribute android:(\w+)', r.stdout))
        found = {('attr', n) for n in found} | set(
            re.findall(r"value '@android:(color|attr)/(\w+)'", r.stdout))
        if not r.returncode:
            break
        if not found - missing:
            sys.stderr.write(r.stdout)
            sys.exit('aapt failed')
        missing |= found

    merged = {}
    for jtype, rtype, name, value in read_symbols(os.path.join(symbols, 'R.txt')):
        merged[(rtype, name)] = (jtype, value.replace('{', '{').strip())
    app_package = re.search(r'package="([^"]+)"',
                            open(os.path.join(src_main, 'AndroidManifest.xml')).read()).group(1)
    done = {app_package}
    for aar, package, _, rows in libraries:
        if package in done or not rows:
            continue
        done.add(package)
        names = [(j, t, n) for (j, t, n, _) in rows]
        for other, p2, _, rows2 in libraries:  # several AARs may share one package
            if p2 == package and other != aar:
                names += [(j, t, n) for (j, t, n, _) in rows2]
        write_r_class(package, names, merged, gen)

    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', classes] + sources)

    tools = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath(os.path.join(src_main, 'AndroidManifest.xml')))
        f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(target, 'resources.ap_')))
        f.write('android_custom_package=%s\n' % app_package)


if __name__ == '__main__':
    main()
